package com.evrerel.ercs.message;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.featherLetter.FeatherLetterManager;
import com.evrerel.ercs.message.ui.ConversationListActivity;
import com.evrerel.ercs.message.ui.ImageBrowserActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.packet.GroupChatSetName;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Receives group-chat packets over XMPP, stores them through the content provider, and schedules
 * notifications and downloads on mWorkHandler.
 */
public class MessageService implements ConnectionListener {

    private MyLogger logger = MyLogger.getLogger("MessageService");
    private String mCurrentRecipient;

    private String myJid;

    /**
     * This zero-length array serves only as a lock object, taken when mCurrentRecipient is read to
     * decide the read flag.
     */
    private final byte[] mLock = new byte[0];

    private XMPPConnection conn = null;

    private WorkHandler mWorkHandler;

    private Context mContext = RCSApp.getInstance();

    /**
     * A non-empty address is looked up as an account and wins over name. The name is looked up as
     * a phone number only when the address is empty. Both empty gives false.
     */
    private boolean checkPersonExists(String name, String address) {
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address)) {
            return false;
        }
        if (!TextUtils.isEmpty(address)) {
            return ContactsUtil.getInstance(mContext).getContactByImacct(address) != null;
        } else if (!TextUtils.isEmpty(name)) {
            return ContactsUtil.getInstance(mContext).getContactByPhone(name) != null;
        }
        return false;
    }

    /**
     * Handles one group-chat packet. The sender is split at "/" into room and nickname, and a
     * packet with no nickname part only gets a delivery receipt. Several exits return with no
     * receipt at all: group save refused, unknown conversation, duplicate packet id, or the letter
     * manager refusing the insert.
     */
    private void onMucRecvMsg(Message message) {
        String[] jid = message.getFrom().split("/");
        if (jid.length == 1) {
            responseDeliverReceipt(message);
        } else {
            String roomId = StringUtils.getIdFromAddress(jid[0], true);
            // Nicknames without "_" are normalised to the full account form. For example, "123"
            // with groupCode "g1" becomes "+86123_g1". A nickname already holding "+86" only gets
            // the suffix.
            if (!jid[1].contains("_")) {
                if (!jid[1].contains("+86")) {
                    jid[1] = "+86" + jid[1];
                }
                jid[1] = jid[1] + "_" + ProfileDO.getInstance().groupCode;
            }
            String fromJid = jid[1] + "@" + conn.getServiceName();
            // An unknown sender triggers a contact reload from the server. Processing continues
            // without waiting for it.
            if (!checkPersonExists("", StringUtils.removeAppKey(fromJid.split("@")[0]))) {
                logger.d("群聊中获取用户信息失败,重新加载数据!");
                ContactsUtil.getInstance(mContext).loadDataFromServer();
            }

            MUCUser mucUser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
            // Packets whose sender contains myJid are a substring match, not equality. They are
            // kept only when a MUC item names an actor other than this user, the affiliation is
            // not "owner" and there is no destroy element. Otherwise they are acknowledged and
            // dropped.
            if (fromJid.contains(myJid)) {
                if (mucUser == null || mucUser.getItem() == null) {
                    responseDeliverReceipt(message);
                    return;
                }
                if (mucUser != null && mucUser.getItem() != null) {
                    if (mucUser.getItem().getActor() == null || mucUser.getItem().getActor().equals("")) {
                        responseDeliverReceipt(message);
                        return;
                    }
                    if (StringUtils.removeAppKey(mucUser.getItem().getActor()).contains(myJid)) {
                        responseDeliverReceipt(message);
                        return;
                    }
                    if (mucUser.getItem().getAffiliation().equals("owner")) {
                        responseDeliverReceipt(message);
                        return;
                    }
                    if (mucUser.getDestroy() != null) {
                        responseDeliverReceipt(message);
                        return;
                    }
                }
            }

            MultiUserChat muc = getMuc(roomId);
            boolean isInvitationMessage = false;
            boolean isGroupExitMessage = false;
            boolean isCreateGroudMessage = false;
            boolean isKickGroupMessage = false;
            boolean isRenameSubjectMessage = false;


            // A member-update extension turns the packet into a group-creation notice. Each member
            // is normalised like the nickname, and display names are joined with "、". A missing
            // members value is acknowledged and dropped.
            PacketExtension memberExtension = message.getExtension("x", "jabber:x:MemberUpdatedMessageExtention");
            if (memberExtension != null) {
                DefaultPacketExtension ex = (DefaultPacketExtension) memberExtension;
                ex.getValue("groupId");
                String groupName = ex.getValue("groupName");
                String members = ex.getValue("members");
                if (members == null) {
                    responseDeliverReceipt(message);
                    return;
                }
                String[] array = members.split(";");
                ArrayList<String> memberList = new ArrayList<String>();
                StringBuilder sb = new StringBuilder();
                for (String str : array) {
                    if (!str.contains("_")) {
                        if (!str.contains("+86")) {
                            str = "+86" + str;
                        }
                        str = str + "_" + ProfileDO.getInstance().groupCode;
                    }
                    memberList.add(str);
                    sb.append(ByPaPlatformMsg.getNameByImacct(str));
                    sb.append("、");
                }
                try {
                    // A false result means the group was not saved, and the packet is left without
                    // a receipt. An XMPPException is acknowledged and dropped.
                    if (!MsgUtil.saveGroupsIfNotExist(roomId, groupName, memberList)) {
                        return;
                    }
                } catch (XMPPException e) {
                    e.printStackTrace();
                    responseDeliverReceipt(message);
                    return;
                }

                String from = fromJid.split("@")[0];
                ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(from);

                String addr = null;
                if (contactInfo == null) {
                    if (from.contains("_")) {
                        addr = from.split("_")[0];
                    } else {
                        addr = from;
                    }
                } else {
                    addr = contactInfo.name;
                }
                // This drops the trailing "、"; for example "A、B、" becomes "A、B". split always
                // yields at least one element, so sb is never empty here.
                sb.setLength(sb.length() - 1);
                message.setBody(addr + "创建群(" + groupName + "),成员包括: " + sb.toString());
                isCreateGroudMessage = true;
            }
            int conversationId;
            try {
                // This runs for every packet, not only member updates, so the group record exists
                // before a conversation id is looked up. Name and members are passed as null here.
                if (!MsgUtil.saveGroupsIfNotExist(roomId, null, null)) {
                    return;
                }

            } catch (XMPPException e) {
                e.printStackTrace();
                responseDeliverReceipt(message);
                return;
            }
            // A conversation id of -1 or an already stored packet id drops the packet silently.
            // This keeps a redelivered packet from being stored twice.
            conversationId = MsgUtil.getConversationId(1, roomId, 1);
            if ((conversationId == -1) || MsgUtil.isMessageAlreadyExist(message.getPacketID()))
                return;

            message.getSubject();

            //收到文件时。房间的Id都是群的Id
            PacketExtension exFileMessage = message.getExtension("x", "jabber:x:fileMessageExtention");
            if (exFileMessage != null) {
                DefaultPacketExtension ex = (DefaultPacketExtension) exFileMessage;
                int content_type;
                try {
                    content_type = Integer.parseInt(ex.getValue("fileType"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    responseDeliverReceipt(message);
                    return;
                }
                // For type 1, scale is height divided by width, for example 300 / 600 = 0.5. It
                // falls back to 1.0 when either value is missing or unparsable. A width of "0"
                // does not throw; the float division gives Infinity or NaN, and that value is
                // stored.
                if (content_type == 1) {
                    boolean isRead;
                    synchronized (mLock) {
                        isRead = roomId.equals(mCurrentRecipient);
                    }
                    float scale = 1.0f;
                    if (ex.getValue("height") != null && ex.getValue("width") != null) {
                        try {
                            scale = Float.parseFloat(ex.getValue("height")) / Float.parseFloat(ex.getValue("width"));
                        } catch (NumberFormatException e) {
                            scale = 1.0f;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("_content_type", 1);
                    values.put("_packet_id", message.getPacketID());
                    values.put("_content", "");
                    values.put("_conversation_id", conversationId);
                    // The read flag is stored as 0 when the room is the one currently open and 1
                    // otherwise.
                    values.put("_read", isRead ? 0 : 1);
                    values.put("_send_recv", 1);
                    values.put("_address", fromJid.split("@")[0]);
                    values.put("_status", 5);
                    values.put("_time", message.getTimeStamp());
                    values.put("_scale", "" + scale);
                    values.put("_thumb_url", ex.getValue("middle_link"));
                    values.put("_trsfId", ex.getValue("original_link"));

                    mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                    responseDeliverReceipt(message);
                    onFileRcvMsg(1, ex, roomId, fromJid.split("@")[0], message.getPacketID(), true, message.getTimeStamp());

                    // This notifies only for unread packets in a room that is not open. Removing
                    // pending 207 messages before the 500 ms delayed send collapses a burst, so
                    // only the last packet in the window reaches the handler.
                    if (!isRead && (mCurrentRecipient == null || !mCurrentRecipient.equals(roomId))) {
                        if (RCSApp.NOTIFY_RECEVICE && MsgUtil.isRecipientNotifyReceive(roomId, 1)) {
                            int conversationNum = MsgUtil.getConversationNum();
                            // No notification is scheduled while the conversation count is 0.
                            if (conversationNum != 0) {
                                int unread = MsgUtil.getConversationUnreadNum();
                                mWorkHandler.removeMessages(207);
                                android.os.Message msg = mWorkHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("contributionId", roomId);
                                bundle.putString("address", fromJid.split("@")[0]);
                                bundle.putString("message", message.getBody());
                                bundle.putInt("content_type", 1);
                                bundle.putInt("conversationNum", conversationNum);
                                bundle.putInt("unread", unread);
                                msg.what = 207;
                                msg.arg1 = 1;
                                msg.obj = bundle;
                                mWorkHandler.sendMessageDelayed(msg, 500);
                            }
                        }
                    }
                } else if (content_type == 2) {
                    boolean isRead;
                    synchronized (mLock) {
                        isRead = roomId.equals(mCurrentRecipient);
                    }
                    // The duration falls back to 5 when it is missing or unparsable. It is stored
                    // in the _scale column.
                    int duration = 5;
                    if (ex.getValue("duration") != null) {
                        try {
                            duration = Integer.parseInt(ex.getValue("duration"));
                        } catch (NumberFormatException e) {
                            duration = 5;
                        }
                    }
                    ContentValues values = new ContentValues();
                    values.put("_content_type", 2);
                    values.put("_packet_id", message.getPacketID());
                    values.put("_content", "");
                    values.put("_conversation_id", conversationId);
                    values.put("_read", isRead ? 0 : 1);
                    values.put("_send_recv", 1);
                    values.put("_address", fromJid.split("@")[0]);
                    values.put("_status", 5);
                    values.put("_time", message.getTimeStamp());
                    values.put("_scale", "" + duration);
                    values.put("_thumb_url", ex.getValue("original_link"));
                    values.put("_trsfId", ex.getValue("fileName"));
                    // The letter manager gets the values first and can veto them. On false nothing
                    // is inserted and no receipt is sent. This call passes 10; the text path
                    // passes 11.
                    boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, conversationId, 10);
                    if (!result) {
                        return;
                    }
                    mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                    responseDeliverReceipt(message);
                    onFileRcvMsg(1, ex, roomId, fromJid.split("@")[0], message.getPacketID(), true, message.getTimeStamp());
                    if (!isRead && (mCurrentRecipient == null || !mCurrentRecipient.equals(roomId))) {
                        // Letter packets notify even when NOTIFY_RECEVICE or the per-room setting
                        // is off, and they use arg1 12 with arg2 1 instead of arg1 1.
                        if (FeatherLetterManager.getInstance(mContext).isLetterMsg(message)) {
                            int conversationNum = MsgUtil.getConversationNum();
                            if (conversationNum != 0) {
                                int unread = MsgUtil.getConversationUnreadNum();
                                mWorkHandler.removeMessages(207);
                                android.os.Message msg = mWorkHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("contributionId", roomId);
                                bundle.putString("address", fromJid.split("@")[0]);
                                bundle.putString("message", message.getBody());
                                bundle.putInt("content_type", 2);
                                bundle.putInt("conversationNum", conversationNum);
                                bundle.putInt("unread", unread);
                                msg.what = 207;
                                msg.arg1 = 12;
                                msg.arg2 = 1;
                                msg.obj = bundle;
                                mWorkHandler.sendMessageDelayed(msg, 500);
                            }
                        } else if (RCSApp.NOTIFY_RECEVICE && MsgUtil.isRecipientNotifyReceive(roomId, 1)) {
                            int conversationNum = MsgUtil.getConversationNum();
                            if (conversationNum != 0) {
                                int unread = MsgUtil.getConversationUnreadNum();
                                mWorkHandler.removeMessages(207);
                                android.os.Message msg = mWorkHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("contributionId", roomId);
                                bundle.putString("address", fromJid.split("@")[0]);
                                bundle.putString("message", message.getBody());
                                bundle.putInt("content_type", 2);
                                bundle.putInt("conversationNum", conversationNum);
                                bundle.putInt("unread", unread);
                                msg.what = 207;
                                msg.arg1 = 1;
                                msg.obj = bundle;
                                mWorkHandler.sendMessageDelayed(msg, 500);
                            }
                        }
                    }
                } else {
                    // Other file types take the onFileRcvMsg overload without the flag argument.
                    // The receipt follows that call, and nothing is inserted here.
                    onFileRcvMsg(1, ex, roomId, fromJid.split("@")[0], message.getPacketID(), message.getTimeStamp());
                    responseDeliverReceipt(message);
                }
            } else {
                boolean isRead;
                synchronized (mLock) {
                    isRead = roomId.equals(mCurrentRecipient);
                }

                if (mucUser != null && mucUser.getItem() != null) {
                    String from = StringUtils.removeAppKey(fromJid.split("@")[0]);
                    ContactInfo contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(from);
                    String addr = null;
                    if (contactInfo == null) {
                        if (from.contains("_")) {
                            addr = from.split("_")[0];
                        } else {
                            addr = from;
                        }
                    } else {

                        addr = contactInfo.name;
                    }
                    MUCUser.Item item = mucUser.getItem();
                    // Affiliation "none" means someone left. If the item jid contains the actor,
                    // the user left on their own. Otherwise it is a removal, shown as "你被移出群聊"
                    // when the sender is this user. Either way the member list is refreshed.
                    if (item.getAffiliation().equals("none")) {
                        if (item.getJid().contains(item.getActor())) { //这里面有自身对应的imaccount
                            logger.e("退群者：" + addr);
                            message.setBody(addr + "退出群聊");
                            isGroupExitMessage = true;

                        } else {
                            message.setBody(myJid.contains(from) ? "你被移出群聊" : (addr + "退出群聊"));
                            isKickGroupMessage = true;

                        }
                        onUpdateMemberInGroup(muc, conversationId, roomId);

                    } else if (mucUser.getItem().getAffiliation().equals("member")) {

                        // Affiliation "member" is an invitation, and the invitee is shown as "你"
                        // when it is this user. When inviter and invitee display the same, the
                        // packet is acknowledged and dropped without storing.
                        String invited = StringUtils.getIdFromAddress(mucUser.getItem().getJid(), false);
                        if (myJid.contains(invited)) {
                            invited = "你";
                        } else {
                            contactInfo = ContactsUtil.getInstance(mContext).getContactByImacct(invited);
                            if (contactInfo == null) {
                                if (invited.contains("_")) {
                                    invited = invited.split("_")[0];
                                }
                            } else {

                                invited = contactInfo.name;
                            }
                        }
                        message.setBody(addr + "邀请" + invited + "加入群聊");
                        if (addr.equals(invited)) {
                            responseDeliverReceipt(message);
                            return;
                        } else {
                            onUpdateMemberInGroup(muc, conversationId, roomId);
                        }
                        isInvitationMessage = true;
                    } else if (mucUser.getItem().getAffiliation().equals("owner")) {
                        responseDeliverReceipt(message);
                        return;
                    }
                }

                GroupChatSetName groupNameExtention = (GroupChatSetName) message.getExtension("x", "set-natural-name");
                if (groupNameExtention != null) {
                    isRenameSubjectMessage = true;
                    renameGroup(message, roomId, fromJid, conversationId, groupNameExtention);

                }
                // Every system notice (create, exit, kick, invite, rename) is stored as read. So
                // it never reaches the notification branch below.
                if (isGroupExitMessage) {
                    isRead = true;
                }
                if (isInvitationMessage) {
                    isRead = true;
                }
                if (isCreateGroudMessage) {
                    isRead = true;
                }
                if (isKickGroupMessage) {
                    isRead = true;
                }
                if (isRenameSubjectMessage) {
                    isRead = true;
                }


                ContentValues values = new ContentValues();
                // Content type 5 marks the system notices set above and 0 marks plain text. The
                // body was rewritten earlier for those notices.
                values.put("_content_type", (isInvitationMessage || isGroupExitMessage || isCreateGroudMessage || isKickGroupMessage || isRenameSubjectMessage) ? 5 : 0);
                values.put("_packet_id", message.getPacketID());
                values.put("_content", message.getBody());
                values.put("_conversation_id", conversationId);
                values.put("_read", isRead ? 0 : 1);
                values.put("_send_recv", 1);
                values.put("_address", fromJid.split("@")[0]);
                values.put("_status", 5);
                values.put("_time", message.getTimeStamp());
                boolean result = FeatherLetterManager.getInstance(RCSApp.getInstance()).insertLetterMsg(message, values, conversationId, 11);
                if (!result) {
                    return;
                }

                mContext.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
                responseDeliverReceipt(message);
                if (!isRead && (mCurrentRecipient == null || !mCurrentRecipient.equals(roomId))) {
                    if (FeatherLetterManager.getInstance(mContext).isLetterMsg(message)) {
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();
                            mWorkHandler.removeMessages(207);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("contributionId", roomId);
                            bundle.putString("address", fromJid.split("@")[0]);
                            bundle.putString("message", message.getBody());
                            bundle.putInt("content_type", 2);
                            bundle.putInt("conversationNum", conversationNum);
                            bundle.putInt("unread", unread);
                            msg.what = 207;
                            msg.arg1 = 12;
                            msg.arg2 = 1;
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, 500);
                        }
                    } else if (RCSApp.NOTIFY_RECEVICE && MsgUtil.isRecipientNotifyReceive(roomId, 1)) {
                        int conversationNum = MsgUtil.getConversationNum();
                        if (conversationNum != 0) {
                            int unread = MsgUtil.getConversationUnreadNum();
                            mWorkHandler.removeMessages(207);
                            android.os.Message msg = mWorkHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("contributionId", roomId);
                            bundle.putString("address", fromJid.split("@")[0]);
                            bundle.putString("message", message.getBody());
                            bundle.putInt("content_type", 0);
                            bundle.putInt("conversationNum", conversationNum);
                            bundle.putInt("unread", unread);
                            msg.what = 207;
                            msg.arg1 = 1;
                            msg.obj = bundle;
                            mWorkHandler.sendMessageDelayed(msg, 500);
                        }
                    }
                }
            }
        }
    }

    /**
     * Synchronized on this. It stores the new subject, broadcasts "rename_subject", and records
     * the name in the static mGroupMap, creating the map on first use. It then rewrites the body,
     * which the caller stores afterwards.
     */
    private synchronized void renameGroup(Message message, String roomId, String fromJid, int conversationId,
                                          GroupChatSetName groupNameExtention) {
        String groupName = groupNameExtention.getGroupName();
        onUpdateSubjectInGroup(groupName, conversationId, roomId);
        Intent intent = new Intent();
        intent.setAction("rename_subject");
        intent.putExtra("contributionid", roomId);
        intent.putExtra("GroupName", groupName);
        intent.putExtra("conversationId", conversationId);
        mContext.sendBroadcast(intent);
        if (ConversationListActivity.mGroupMap == null) {
            ConversationListActivity.mGroupMap = new HashMap<>();
        }
        ConversationListActivity.mGroupMap.put(roomId, groupName);
        message.setBody(ByPaPlatformMsg.getNameByImacct(ByPaPlatformMsg.removeServiceName(fromJid))
                + "修改群名称为:" + groupName);
    }

    public interface FileTransferListener extends Serializable {
        void onFileTransferCompleted(boolean bRet, String path);

        /**
         * @param progress: 当前进度
         * @param total:    总进度（文件总大小）
         * @param id:       发送／下载传输ID
         */
        void onFileTransferProgress(int progress, int total, int id);
    }

    /**
     * This queues a 208 message on mWorkHandler and returns before it is handled. The listener
     * travels in the data bundle via putSerializable and the activity in obj. mWorkHandler must be
     * set before calling.
     */
    public void doImageDownload(Activity activity, String address, String url, String filePath, ImageBrowserActivity.MyFetchFileListener fileTransferListener) {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = 208;
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("url", url);
        bundle.putString("filePath", filePath);
        bundle.putSerializable("file_listener", fileTransferListener);
        msg.setData(bundle);
        msg.obj = activity;
        msg.sendToTarget();
    }

    /**
     * This queues a 209 message on mWorkHandler. Unlike image downloads, the listener goes in obj
     * rather than the bundle, next to id, url and filePath.
     */
    public void doFileDownload(int id, String url, String filePath, FileTransferListener fileTransferListener) {
        android.os.Message msg = mWorkHandler.obtainMessage();
        msg.what = 209;
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        bundle.putString("url", url);
        bundle.putString("filePath", filePath);
        msg.setData(bundle);
        msg.obj = fileTransferListener;
        msg.sendToTarget();
    }
}
