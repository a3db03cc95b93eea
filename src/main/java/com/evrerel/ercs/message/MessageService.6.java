package com.evrerel.ercs.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import java.util.HashMap;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class handles incoming single and group chat messages. It stores them through the
 * RcsContract message provider and schedules notifications on mWorkHandler.
 */
public class MessageService implements ConnectionListener{

    private MyLogger logger = MyLogger.getLogger("MessageService");

    private Context mContext = RCSApp.getInstance();

    private WorkHandler mWorkHandler; 

    private String mCurrentRecipient;

    /**
     * This zero-length array is used only as a monitor around reads of mCurrentRecipient.
     */
    private final byte[] mLock = new byte[0];
    
    private long mCurrentTaskId;

    private void onFileRcvMsg(int conversationType, DefaultPacketExtension ex, String roomId, String contact, String packetId, long time) {
        // fileType must be a decimal integer, or parseInt throws NumberFormatException and nothing
        // is downloaded or posted.
        int content_type = Integer.parseInt(ex.getValue("fileType"));
        if (conversationType == 0) {
            logger.e(" 收到单聊文件消息" + conversationType);
            
            if(content_type == 2){
            	new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
            }
            if (content_type == 1) {
                String middleDownloadUrl = ex.getValue("middle_link");
                String realDownloadUrl = ex.getValue("original_link");
                // Every "/original/" segment is rewritten. For example, ".../original/abc.jpg"
                // becomes ".../original/real/abc.jpg", and that URL is passed as the second
                // download address after the middle link.
                realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
                new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
            }
            // Type 6 is not downloaded here. Its details are posted as message 205 to mWorkHandler
            // in a Bundle.
            if(content_type == 6){
            	Bundle b = new Bundle();
                b.putString("contribution_id", null);
                b.putString("contact", contact);
                b.putString("packetId", packetId);
                b.putBoolean("isgroup", false);
                b.putInt("content_type", content_type);
                b.putBoolean("isAfter", false);
                b.putString("address", contact);
                // Name and length are packed as "name;length", for example "a.pdf;2048". A missing
                // value is concatenated as the text "null".
                b.putString("content", ex.getValue("fileName") + ";" + ex.getValue("fileLength"));
                b.putString("trsfId", ex.getValue("original_link"));
                b.putLong("time", MsgUtil.getCurrentTime());
                android.os.Message msg = mWorkHandler.obtainMessage();
                msg.what = 205;
                msg.obj = b;
                msg.sendToTarget();
            }
        } else if (conversationType == 1) {
        	logger.e(" 收到群文件消息");
        	if(content_type == 2){
        		new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
        	}
        	if (content_type == 1) {
        		String middleDownloadUrl = ex.getValue("middle_link");
                String realDownloadUrl = ex.getValue("original_link");
                realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
                new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                        contact, roomId, packetId, content_type, false, time).execute();
        	}
        	if(content_type == 6){
        		Bundle b = new Bundle();
                // In groups the room id serves as both contribution_id and address, while contact
                // is the sender.
                b.putString("contribution_id", roomId);
                b.putString("contact", contact);
                b.putString("packetId", packetId);
                b.putBoolean("isgroup", true);
                b.putInt("content_type", content_type);
                b.putBoolean("isAfter", false);
                b.putString("address", roomId);
                b.putString("content", ex.getValue("fileName") + ";" + ex.getValue("fileLength"));
                b.putString("trsfId", ex.getValue("original_link"));
                b.putLong("time", time);
                android.os.Message msg = mWorkHandler.obtainMessage();
                msg.what = 205;
                msg.obj = b;
                msg.sendToTarget();
        	}
        }
    }
    
    /**
     * The isAfter variant is used after a placeholder row already exists. Any fileType other than
     * 2 is downloaded as type 1, with the middle link first and the real link second.
     */
    private void onFileRcvMsg(int conversationType, DefaultPacketExtension ex, String roomId, String contact, String packetId, boolean isAfter, long time) {
    	if (conversationType == 0) {
            String middleDownloadUrl = ex.getValue("middle_link");
            String realDownloadUrl = ex.getValue("original_link");
            // replace runs before the fileType check, so original_link must be present for every
            // file type here; a missing link throws NullPointerException even for type 2.
            realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
            
            if(Integer.parseInt(ex.getValue("fileType")) == 2){
            	new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, 2, isAfter, time).execute();
            }else{
            	 new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                         contact, roomId, packetId, 1, isAfter, time).execute();
            }

        } else if (conversationType == 1) {
        	String middleDownloadUrl = ex.getValue("middle_link");
            String realDownloadUrl = ex.getValue("original_link");
            realDownloadUrl = realDownloadUrl.replace("/original/", "/original/real/");
            
            if(Integer.parseInt(ex.getValue("fileType")) == 2){
            	new FileDownLoadAsyncTask(conversationType, ex.getValue("original_link"), null, ex.getValue("fileName"),
                        contact, roomId, packetId, 2, isAfter, time).execute();
            }else{
            	new FileDownLoadAsyncTask(conversationType, middleDownloadUrl, realDownloadUrl, ex.getValue("fileName"),
                        contact, roomId, packetId, 1, isAfter, time).execute();
            }
        	
        }
    }

    private void onFileRecvDone(boolean isGroup, String packetId, String contribution_id, String address, String contact, String content, long time, int content_type, String trsfId) {
        logger.d("FileRecvDone<onFileRecvDone> address:" + address + ",content:" + content + ",time:" + time + ",content_type:" + content_type);
        int id;
        if (isGroup) {
            id = MsgUtil.getConversationId(1, address, 1);
        } else {
            id = MsgUtil.getConversationId(0, address, 0);
        }

        // getConversationId returns -1 when there is no conversation, and then nothing is stored
        // or notified.
        if (id != -1) {
            boolean asRead = false;
            synchronized (mLock) {
                // address must be non-null, since equals is called on it.
                if (address.equals(mCurrentRecipient)) {
                    asRead = true;
                }
            }

            ContentValues values = new ContentValues();
            values.put("_content", content);
            values.put("_packet_id", packetId);
            values.put("_content_type", content_type);
            values.put("_conversation_id", id);
            // _read is stored as 0 when the sender's conversation is the one currently open, and 1
            // otherwise.
            values.put("_read", (asRead ? 0 : 1));
            values.put("_send_recv", 1);
            // A null contribution_id means a single chat, so the peer address is stored. Group
            // rows store the sending contact instead of the room.
            if (contribution_id == null) {
                values.put("_address", address);
            } else {
                values.put("_address", contact);
            }
            values.put("_status", 5);
            values.put("_time", time);
            if (trsfId != null) {
                values.put("_trsfId", trsfId);
            }
            mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);

            if (mCurrentRecipient == null || !mCurrentRecipient.equals(address)) {
                if (RCSApp.NOTIFY_RECEVICE) {
                    if (MsgUtil.isRecipientNotifyReceive(address, 0)) {
                        // No notification is posted while the conversation count is 0.
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();

                            // Removing pending 207 messages before posting coalesces
                            // notifications: only the last one posted within the 500 ms delay is
                            // delivered. For example, three files arriving 100 ms apart give a
                            // single 207 carrying the counts read for the third.
                            mWorkHandler.removeMessages(207);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            msg.what = 207;
                            Bundle bundle = new Bundle();
                            bundle.putInt("conversationNum", conversationNum);
                            bundle.putInt("unread", unread);
                            bundle.putString("message", content);
                            if (isGroup) {
                                bundle.putString("contributionId", address);
                                bundle.putString("address", contact);
                                bundle.putInt("content_type", content_type);
                                msg.arg1 = 1;
                            } else {
                                bundle.putString("address", address);
                                bundle.putInt("content_type", content_type);
                                msg.arg1 = 0;
                            }
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, 500);
                        }
                    }
                }
            }
        }

    }
    
    /**
     * This variant only rewrites _content of the row already stored under packetId. The other
     * arguments are not used, and no row is inserted or notified.
     */
    private void onFileRecvDone(boolean isGroup, String packetId, String contribution_id, String address, String contact, String content, long time, int content_type, String trsfId, boolean isAfter) {
    	ContentValues values = new ContentValues();
        values.put("_content", content);
        
        mContext.getContentResolver().update(RcsContract.Message.CONTENT_URI, values, "_packet_id=?", new String[] { String.valueOf(packetId) });
    }

    private void onTaskRecvMsg(org.jivesoftware.smack.packet.Message message) {
    	long taskid = 0;
        if (mCurrentTaskId == 0 || mCurrentTaskId != taskid){

    	}
    }

    private void onChatRecvMsg(org.jivesoftware.smack.packet.Message message) {
    	// A message with no sender is handed to FeatherLetterManager with -1 for both the
    	// conversation id and the type, and is not stored here.
    	if(message.getFrom() == null){
    		//没有发送者的展翅消息
    		ContentValues values = new ContentValues();
    		FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, -1,-1);
    	}else{
	        // Only the local part before "@" is kept, so "alice@server/res" becomes "alice".
	        String from = message.getFrom().split("@")[0];
	        // An unknown sender only triggers a contact reload; the message is still processed.
	        if (!checkPersonExists("", from)) {
	        	logger.d("单聊中获取用户信息失败,重新加载数据!");
	        	ContactsUtil.getInstance(mContext).loadDataFromServer();
	        }
	        // Messages from the own account are ignored.
	        if (!(from.equals(ProfileDO.getInstance().imacct))) {
	            logger.i("ListenerService <onChatRecvMsg>" + from + ", " + message.getBody());
	            int id = MsgUtil.getConversationId(0, from, 0);
	            // A packet id that is already stored is skipped, so redelivered messages do not
	            // create duplicate rows.
	            if (id != -1 && !MsgUtil.isMessageAlreadyExist(message.getPacketID())) {
	                PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
	                if (exFileMessage != null) {
	                	DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
	                	int content_type = Integer.parseInt(ex.getValue("fileType"));
	                    if (content_type == 1) {
	                        boolean asRead = false;
	                        synchronized (mLock) {
	                            if (from.equals(mCurrentRecipient)) {
	                                asRead = true;
	                            }
	                        }
	                        float scale = 1;
	                        if (ex.getValue("height") != null) {
	                            // The ratio is height over width; for example, 480 / 640 stores
	                            // "0.75". width must be present whenever height is, or parseFloat
	                            // throws. A width of "0" gives Infinity rather than an exception.
	                            scale = Float.parseFloat(ex.getValue("height")) / Float.parseFloat(ex.getValue("width"));
	                        }

	                        ContentValues values = new ContentValues();
	                        // _content stays empty in this placeholder row; the isAfter variant of
	                        // onFileRecvDone later fills it by packet id.
	                        values.put("_content", "");
	                        values.put("_packet_id", message.getPacketID());
	                        values.put("_content_type", content_type);
	                        values.put("_conversation_id", id);
	                        values.put("_read", (asRead ? 0 : 1));
	                        values.put("_send_recv", 1);
	                        values.put("_address", from);
	                        values.put("_status", 5);
	                        values.put("_time", message.getTimeStamp());
	                        values.put("_scale", "" + scale);
	                        values.put("_thumb_url", ex.getValue("middle_link"));
	                        values.put("_trsfId", ex.getValue("original_link"));
	                        mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
	                        // The delivery receipt is sent only after the row is inserted.
	                        responseDeliverReceipt(message);

	                        // The conversation id is read again after the insert, and notification
	                        // depends on this fresh value.
	                        id = MsgUtil.getConversationId(0, from, 0);
	                        // isAfter is true because the placeholder row was inserted above.
	                        onFileRcvMsg(0, ex, null, from, message.getPacketID(), true, message.getTimeStamp());

	                        if (id != -1) {
	                            if (mCurrentRecipient == null || !mCurrentRecipient.equals(from)) {
	                                if (RCSApp.NOTIFY_RECEVICE) {
	                                    if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
	                                        int conversationNum = MsgUtil.getConversationNum();
	                                        if (conversationNum != 0) {
	                                            int unread = MsgUtil.getConversationUnreadNum();

	                                            mWorkHandler.removeMessages(207);
	                                            android.os.Message msg = mWorkHandler.obtainMessage();
	                                            msg.what = 207;
	                                            Bundle bundle = new Bundle();
	                                            bundle.putInt("conversationNum", conversationNum);
	                                            bundle.putInt("unread", unread);
	                                            bundle.putString("message", "");
	                                            bundle.putString("address", from);
	                                            bundle.putInt("content_type", content_type);
	                                            msg.arg1 = 0;
	                                            msg.obj = bundle;
	                                            mWorkHandler.sendMessageDelayed(msg, 500);
	                                        }
	                                    }
	                                }
	                            }
	                        }
	                    } else if(content_type == 2){
	                    	boolean asRead = false;
	                        synchronized (mLock) {
	                            if (from.equals(mCurrentRecipient)) {
	                                asRead = true;
	                            }
	                        }
	                        
	                        // If no duration is sent, it defaults to 5. For type 2 the duration
	                        // goes into _scale, the link into _thumb_url and the file name into
	                        // _trsfId, unlike the image mapping above.
	                        int duration = 5;
	                        if (ex.getValue("duration") != null) {
	                            duration = Integer.parseInt(ex.getValue("duration"));
	                        }

	                        ContentValues values = new ContentValues();
	                        values.put("_content", "");
	                        values.put("_packet_id", message.getPacketID());
	                        values.put("_content_type", content_type);
	                        values.put("_conversation_id", id);
	                        values.put("_read", (asRead ? 0 : 1));
	                        values.put("_send_recv", 1);
	                        values.put("_address", from);
	                        values.put("_status", 5);
	                        values.put("_time", message.getTimeStamp());
	                        values.put("_scale", duration);
	                        values.put("_thumb_url", ex.getValue("original_link"));
	                        values.put("_trsfId", ex.getValue("fileName"));

	                        // 10 marks this as a voice letter, and the text path below passes 11.
	                        // The row is inserted and the receipt sent only when insertLetterMsg
	                        // returns true.
	                        boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 10);
	                        if(result){
	                        	mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
		                        responseDeliverReceipt(message);

		                        id = MsgUtil.getConversationId(0, from, 0);
		                        onFileRcvMsg(0, ex, null, from, message.getPacketID(), true, message.getTimeStamp());

		                        if (id != -1) {
		                            if (mCurrentRecipient == null || !mCurrentRecipient.equals(from)) {
		                            	// Letter messages notify with arg1 12 and skip both the
		                            	// NOTIFY_RECEVICE switch and the per-recipient setting
		                            	// checked in the other branch.
		                            	if(FeatherLetterManager.getInstance(mContext).isLetterMsg(message)){//展翅消息
		                            		int conversationNum = MsgUtil.getConversationNum();
		                                    if (conversationNum != 0) {
		                                        int unread = MsgUtil.getConversationUnreadNum();

		                                        mWorkHandler.removeMessages(207);
		                                        android.os.Message msg = mWorkHandler.obtainMessage();
		                                        msg.what = 207;
		                                        Bundle bundle = new Bundle();
		                                        bundle.putInt("conversationNum", conversationNum);
		                                        bundle.putInt("unread", unread);
		                                        bundle.putString("message", "");
		                                        bundle.putString("address", from);
		                                        bundle.putInt("content_type", content_type);
		                                        msg.arg1 = 12;
		                                        msg.obj = bundle;
		                                        mWorkHandler.sendMessageDelayed(msg, 500);
		                                    }
		                            	}else{
		                            		if (RCSApp.NOTIFY_RECEVICE) {
			                                    if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
			                                        int conversationNum = MsgUtil.getConversationNum();
			                                        if (conversationNum != 0) {
			                                        	int unread = MsgUtil.getConversationUnreadNum();

			                                            mWorkHandler.removeMessages(207);
			                                            android.os.Message msg = mWorkHandler.obtainMessage();
			                                            msg.what = 207;
			                                            Bundle bundle = new Bundle();
			                                            bundle.putInt("conversationNum", conversationNum);
			                                            bundle.putInt("unread", unread);
			                                            bundle.putString("message", "");
			                                            bundle.putString("address", from);
			                                            bundle.putInt("content_type", content_type);
			                                            msg.arg1 = 0;
			                                            msg.obj = bundle;
			                                            mWorkHandler.sendMessageDelayed(msg, 500);
			                                        }
			                                    }
			                                }
		                            	}
		                                
		                            }
		                        }
	                        }
	                    }else {
	                        // Other file types use the variant without isAfter, which inserts no
	                        // row here. Type 6 goes through message 205.
	                        onFileRcvMsg(0, ex, null, from, message.getPacketID(), message.getTimeStamp());
	                        responseDeliverReceipt(message);
	                    }
	                } else {
	                    boolean asRead = false;
	                    synchronized (mLock) {
	                        if (from.equals(mCurrentRecipient)) {
	                            asRead = true;
	                        }
	                    }

	                    ContentValues values = new ContentValues();
	                    // Plain text has no file extension and is stored with content type 0.
	                    values.put("_content", message.getBody());
	                    values.put("_packet_id", message.getPacketID());
	                    values.put("_content_type", 0);
	                    values.put("_conversation_id", id);
	                    values.put("_read", (asRead ? 0 : 1));
	                    values.put("_send_recv", 1);
	                    values.put("_address", from);
	                    values.put("_status", 5);
	                    values.put("_time", message.getTimeStamp());
	                    // 11 marks a text letter, and the row is inserted only when
	                    // insertLetterMsg returns true.
	                    boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, id, 11);
	                    if(result){
	                    	mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
		                    responseDeliverReceipt(message);
		                    if (mCurrentRecipient == null || !mCurrentRecipient.equals(from)) {
		                    	if(FeatherLetterManager.getInstance(mContext).isLetterMsg(message)){//展翅消息
		                    		int conversationNum = MsgUtil.getConversationNum();
		                            if (conversationNum != 0) {
		                                int unread = MsgUtil.getConversationUnreadNum();

		                                mWorkHandler.removeMessages(207);
		                                Bundle bundle = new Bundle();
		                                bundle.putString("address", from);
		                                bundle.putString("message", message.getBody());
		                                bundle.putInt("content_type", 0);
		                                bundle.putInt("conversationNum", conversationNum);
		                                bundle.putInt("unread", unread);
		                                final android.os.Message msg = mWorkHandler.obtainMessage();
		                                msg.what = 207;
		                                msg.arg1 = 12;
		                                msg.obj = bundle;
		                                mWorkHandler.sendMessageDelayed(msg, 500);
		                            }
		                    	}else{
		                    		if (RCSApp.NOTIFY_RECEVICE) {
		                                if (MsgUtil.isRecipientNotifyReceive(from, 0)) {
		                                    int conversationNum = MsgUtil.getConversationNum();
		                                    if (conversationNum != 0) {
		                                        int unread = MsgUtil.getConversationUnreadNum();

		                                        mWorkHandler.removeMessages(207);
		                                        Bundle bundle = new Bundle();
		                                        bundle.putString("address", from);
		                                        bundle.putString("message", message.getBody());
		                                        bundle.putInt("content_type", 0);
		                                        bundle.putInt("conversationNum", conversationNum);
		                                        bundle.putInt("unread", unread);
		                                        final android.os.Message msg = mWorkHandler.obtainMessage();
		                                        msg.what = 207;
		                                        msg.arg1 = 0;
		                                        msg.obj = bundle;
		                                        mWorkHandler.sendMessageDelayed(msg, 500);
		                                    }
		                                }
		                            }
		                    	}
		                    }
	                    }
	                }
	            }
	        }
	    }
    }

    /**
     * Three lookups are made: the conversation row, then the recipient id in column 1 (this
     * depends on the order of sRcsConversationColumns), then that recipient's address used as the
     * group contribution id, and finally the group's _members.
     */
    public void checkMembers(int conversationId) {
        Cursor cur = mContext.getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                Conversation.sRcsConversationColumns,
                "_id = " + conversationId,
                null, null);
        if (cur != null && cur.moveToNext()) {
            Cursor re_cur = mContext
                    .getContentResolver()
                    .query(RcsContract.Recipient.CONTENT_URI,
                            new String[] { "_address" },
                            "_id =" + cur.getInt(1), null, null);
            if (re_cur != null && re_cur.moveToNext()) {
                Cursor gp_cur = mContext
                        .getContentResolver()
                        .query(RcsContract.Group.CONTENT_URI,
                                new String[] { "_members" },
                                "_contribution_id = ?", new String[] { String.valueOf(re_cur.getString(0)) }, null);
                if (gp_cur != null && gp_cur.moveToNext()) {
                    String[] members;
                    // The own account is prepended when absent from the member string, so "a;b"
                    // becomes "me;a;b". contains is a substring match, so a number contained in
                    // another member's number also counts as present.
                    if (gp_cur.getString(0).contains(CommonUtil.formatPhoneNum(StringUtils.removeAppKey(ProfileDO.getInstance().imacct)))) {
                    	 members = gp_cur.getString(0).split(";");
                    } else {
                    	 members = (CommonUtil.formatPhoneNum(StringUtils
                                .removeAppKey(ProfileDO.getInstance().imacct)) + ";" + gp_cur
                                .getString(0)).split(";");
                    }
                    if (members != null) {
                        mMembersMap.put(conversationId, members);
                    }
                }
                // Cursors are closed innermost first, and each is closed only when it is non-null.
                if (gp_cur != null) {
                    gp_cur.close();
                }
            }
            if (re_cur != null) {
                re_cur.close();
            }
        }
        if (cur != null) {
            cur.close();
        }
    }
    
    /**
     * The map is static, so it is shared by every instance. Each checkMembers call replaces the
     * entry for its conversation id.
     */
    public static HashMap<Integer, String[]> mMembersMap = new HashMap<Integer, String[]>();  
}
