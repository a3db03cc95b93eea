package com.evrerel.ercs.message;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.message.ui.ConversationListActivity;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.packet.MemberUpdatedMessageExtention;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * Creates XMPP group chats (MUC rooms) with matching local rows, and deletes local conversation,
 * message and media rows through the app's content provider.
 */
public class MessageService implements ConnectionListener {

    private MyLogger logger = MyLogger.getLogger("MessageService");

    /**
     * Rooms keyed by room id. The entry for a room whose creation failed is removed again.
     */
    private HashMap<String, MultiUserChat> mucMap = new HashMap<>();

    private Context mContext = RCSApp.getInstance();

    /**
     * Arguments for one group creation: room name, callback and member addresses.
     */
    private class CreateGroupInfo {
        public String mSubject;
        public CreateGroupListener mCreateListener;
        public String[] mAddressArray;
    }

    public interface CreateGroupListener {
        /**
         * @param conversationId New Created Conversation id
         * @param roomId room id
         */
        public void onGroupCreateSuccess(int conversationId, String roomId);

        public void onGroupCreateFailed(int reason);

        int REASON_SESS_CANCEL = -2;

        int REASON_SESS_ESATB_FAIL = -1;

        int REASON_NON = 0;
    }

    /**
     * If there is no XMPP connection, nothing happens and neither listener callback fires.
     */
    private void doCreateMutilUserChat(CreateGroupInfo info) {
        CreateGroupListener listener = info.mCreateListener;
        String roomName = info.mSubject;
		String[] addresses = info.mAddressArray;
		ArrayList<String> addressList = new ArrayList<String>();
        for (int i = 0; i < addresses.length; i++) {
            // This is a substring match, so any address that contains the own account string is
            // dropped, not only an exact match.
            if (!addresses[i].contains(ProfileDO.getInstance().imacct)) {
                addressList.add(addresses[i]);
			}
		}
        String[] addressesChange = addressList.toArray(new String[addressList.size()]);
        XMPPConnection xmppService = XmppConnectionManager.getInstance().getConnection();
        if (xmppService != null) {
            // create session
            String roomId = "fffff" + System.currentTimeMillis();
            MultiUserChat muc = null;
            try {
                muc = getMuc(roomId);
                // Own nickname: the account with the app key removed, cut at the first "_". For
                // example, "alice_7" gives "alice".
                muc.create(StringUtils.removeAppKey(ProfileDO.getInstance().imacct).split("_")[0]);
                muc.sendConfigurationForm(setForm(xmppService, muc, roomName, addressesChange));

                // Local rows are written only after the server accepted the configuration. The id
                // passed to the listener is -1 if the insert failed, because that method logs and
                // swallows its errors.
                int id = onCreateMUCDBInsert(roomId, info.mSubject, addressesChange,
                        StringUtils.removeAppKey(ProfileDO.getInstance().imacct), RCSApp
                        .getInstance(), true);
                listener.onGroupCreateSuccess(id, roomId);
                // 只有创建群聊会话成功的情况下才发送离线消息
                ArrayList<String> list = new ArrayList<String>();
                // Members are sent as the part before "_". The own account goes in at index 0 so
                // it is listed first.
                for (String str : addressesChange) {
                    list.add(str.split("_")[0]);
                }
                // 将自己加入
                list.add(0, ProfileDO.getInstance().imacct.split("_")[0]);
                // 增加成员通知消息的扩展
                sendMemberUpdateMessage(muc, roomId, roomName, list,
                        MemberUpdatedMessageExtention.Type.TYPE_CREATEGROUP);
            } catch (Exception e) {
                // Failure path. Cancel and destroy each have their own try, so one failing does
                // not skip the other. A muc still null because getMuc threw only ends in the inner
                // catch.
                MyLogger.getLogger("all").e("", e);
                listener.onGroupCreateFailed(CreateGroupListener.REASON_NON);
                mucMap.remove(roomId);
                try {
                    muc.sendConfigurationForm(new Form("cancel"));
                } catch (Exception e1) {
                    MyLogger.getLogger("Exception").e("", e1);
                }
                try {
                    muc.destroy("create error", null);
                } catch (Exception e1) {
                    MyLogger.getLogger("all").e("", e1);
                }
            }
        }
    }

    /**
     * Sends a groupchat message carrying the member extension and a readable body. Errors are only
     * logged, so the creation still counts as a success.
     */
    private void sendMemberUpdateMessage(MultiUserChat muc, String groupId, String groupName,
            ArrayList<String> memberList, MemberUpdatedMessageExtention.Type type) {
        Message msg = null;
        try {
            msg = new Message(muc.getRoom(), Message.Type.groupchat);

            MemberUpdatedMessageExtention msgExtension = new MemberUpdatedMessageExtention(type);
            msgExtension.setGroupId(groupId);
            msgExtension.setGroupName(groupName);
            msgExtension.setMembers(memberList);

            StringBuffer sb = new StringBuffer();
            for (String member : memberList) {
                // Bare members are turned back into full accounts for the name lookup. For
                // example, "123" becomes "+86123_" plus groupCode.
                if (!member.contains("_")) {
                    if (!member.contains("+86")) {
                        member = "+86" + member;
                    }
                    member += "_" + ProfileDO.getInstance().groupCode;
                }
                sb.append(ByPaPlatformMsg.getNameByImacct(member));
                // Every name, including the last one, is followed by "、".
                sb.append("、");
            }
            msg.setBody(ProfileDO.getInstance().name + "创建群(" + groupName + "),成员包括: " + sb.toString());
            msg.addExtension(msgExtension);
            muc.sendMessage(msg);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
    }

    /**
     * 当有群创建，发送群创建通知插入数据库
     */
    public static int onCreateMUCDBInsert(String contributionId, String subject,
            String[] memberList, String ChairMan, Context context, boolean needInsertNotifyMsg) {
        // Returns the conversation id, or -1 if any step throws.
        int id = -1;
        try {
            // Group and recipient rows are added only for a new group. The conversation lookup and
            // the notify message run for an existing group as well.
            if (!MsgUtil.isGroupExist(contributionId)) {
                ContentValues values = new ContentValues();
                values.put("_contribution_id", contributionId);
                values.put("_uri", "");
                values.put("_subject", subject);
                values.put("_portrait", contributionId);
                StringBuilder sb = new StringBuilder();
                // Chairman first, then the members, ";"-separated with the trailing ";" cut off.
                // Chairman "a" and members {"b","c"} give "a;b;c". A chairman already in
                // memberList is not removed, so it appears twice.
                sb.append(ChairMan).append(";");
                for (String address : memberList) {
                    sb.append(address).append(";");
                }
                values.put("_members", sb.substring(0, sb.length() - 1));
                values.put("_chairman", ChairMan);
                // 进行本地数据库插入
                context.getContentResolver().insert(RcsContract.Group.CONTENT_URI, values);

                // Reuses an existing recipient row for the group address; -1 means none was found.
                int recipientId = -1;
                Cursor cur = RCSApp
                        .getInstance()
                        .getContentResolver()
                        .query(RcsContract.Recipient.CONTENT_URI,
                                new String[] {
                                        "_id",
                                        "_address_type",
                                        "_address",
                                        "_notify"
                                },
                                "_address=?", new String[] {
                                        contributionId
                                },
                                null);
                if (cur != null) {
                    if (cur.moveToNext()) {
                        recipientId = cur.getInt(0);
                        cur.close();
                    } else {
                        cur.close();
                    }
                }

                if (recipientId == -1) {
                    ContentValues values1 = new ContentValues();
                    values1.put("_address_type", 1);
                    values1.put("_address", contributionId);
                    values1.put("_notify", 11);
                    Uri uri = context.getContentResolver().insert(RcsContract.Recipient.CONTENT_URI,
                            values1);
                    // The new row id is read from the second path segment of the returned uri. A
                    // null uri throws here, and the method returns -1 without looking up the
                    // conversation.
                    String idString = uri.getPathSegments().get(1);
                    recipientId = Integer.valueOf(idString);
                }

            }

            id = MsgUtil.getConversationId(1, contributionId, 1);
            if (needInsertNotifyMsg)
                doInsertNotifyMessage(id, contributionId, memberList, ChairMan, context);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return id;
    }

    /**
     * 根据群信息插入一条动态消息到对话中 example:你邀请管理员、张三、李四加入了群聊
     */
    public static void doInsertNotifyMessage(int convId, String address, String[] memberList,
            String chairMan, Context context) {
        // Nothing is written for a conversation id of -1.
        if (convId != -1) {
            StringBuilder sb = new StringBuilder();
            sb.append("你邀请");
            for (String member : memberList) {
                // Only the exact chairman string is skipped. A contact name is used when one is
                // found, otherwise the raw account.
                if (!chairMan.equals(member)) {
                    ContactInfo contactInfo = ContactsUtil.getInstance(context).getContactByImacct(member);
                    sb.append(contactInfo == null ? member : contactInfo.name);
                    sb.append("、");
                }
            }
            // This removes the trailing "、". If no member besides the chairman exists, it removes
            // the last character of the "你邀请" prefix instead.
            sb.deleteCharAt(sb.length() - 1);
            sb.append("加入了群聊");
            ContentValues values = new ContentValues();
            values.put("_content", sb.toString());
            values.put("_content_type", 5);
            values.put("_conversation_id", convId);
            values.put("_read", 0);
            values.put("_send_recv", 0);
            values.put("_address", address);
            values.put("_status", 2);
            values.put("_time", MsgUtil.getCurrentTime());
            context.getContentResolver().insert(RcsContract.Message.CONTENT_URI, values);
        }
    }

    /**
     * 设置群的形式
     */
    private Form setForm(XMPPConnection xmppService, MultiUserChat muc, String roomName,
            String[] addresses) {
        // On any exception the error is logged and whatever form exists so far is returned: null
        // if the server form could not be fetched.
        Form submitForm = null;
        try {
            Form form = muc.getConfigurationForm();
            submitForm = form.createAnswerForm();
            List<FormField> fields = form.getFields();
            // Server defaults are copied first, so fields not set below keep them. Hidden fields
            // and fields without a variable are skipped.
            for (FormField field : fields) {
                if (!"hidden".equals(field.getType())
                        && field.getVariable() != null) {
                    // Sets the default value as the answer
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            List<String> memberList = new ArrayList<String>();
            for (String address : addresses) {
                // Member JID: the address with app key, then "@service", then "/" and the part
                // before "_". For example, "bob_42" gives appkeyed("bob_42")@service/bob.
                memberList.add(StringUtils.getStringWithAppKey(address) + "@"
                        + xmppService.getServiceName() + "/" + address.split("_")[0]);
            }
            submitForm.setAnswer("muc#roomconfig_roommembers", memberList);
            submitForm.setAnswer("muc#roomconfig_roomname", roomName);
            submitForm.setAnswer("muc#roomconfig_roomdesc", roomName);
            submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            submitForm.setAnswer("muc#roomconfig_membersonly", true);
            submitForm.setAnswer("muc#roomconfig_allowinvites", true);//允许邀请
            submitForm.setAnswer("muc#roomconfig_publicroom", false);
            submitForm.setAnswer("muc#roomconfig_isdiscussionroom", true);
            submitForm.setAnswer("muc#roomconfig_changesubject", true);
            submitForm.setAnswer("muc#roomconfig_enablelogging", true);
            // The x-muc fields are server-specific. Smack's setAnswer throws for a variable the
            // form lacks, which skips every later answer (whois, maxusers).
            submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
            submitForm.setAnswer("x-muc#roomconfig_registration", false);
            List<String> list = new ArrayList<String>();
            list.add("anyone");
            // "anyone" makes members' real JIDs visible to all occupants, as defined in XEP-0045.
            submitForm.setAnswer("muc#roomconfig_whois", list);
            List<String> list1 = new ArrayList<String>();
            list1.add("0");
            submitForm.setAnswer("muc#roomconfig_maxusers", list1);
        } catch (Exception e) {
            MyLogger.getLogger("all").e("", e);
        }
        return submitForm;
    }

    /**
     * doDeleteAllMessageInConv
     *
     * @param conversationId        conversation id
     * @param updateConversationNow update conversation now
     */
    private void doDeleteAllMessageInConv(int conversationId, boolean updateConversationNow) {
        // Removes all messages of one conversation, plus the local files of file-type messages.
        // The conversation summary is reset only when asked.
        logger.d("MS<doDeleteAllMessageInConv> conversation id: " + conversationId
                + ", update conversation: " + updateConversationNow);

        ContentResolver contentResolver = mContext.getContentResolver();
        String[] MESSAGE_DETAIL_PROJECTION = new String[] {
                "_content_type",
                "_content"
        };
        String selection = "_conversation_id = ? ";
        String[] selectionArgs = new String[] {
                String.valueOf(conversationId)
        };
        Cursor cursor = contentResolver.query(RcsContract.Message.CONTENT_URI, MESSAGE_DETAIL_PROJECTION,
                selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int contentType = cursor.getInt(0);
                // content types 1 and 2 keep a local file path in _content
                if (contentType == 2
                        || contentType == 1) {
                    String filePath = cursor.getString(1);
                    // Files are removed before the rows, because their paths are read from those
                    // rows.
                    File file = new File(filePath);
                    if (file.exists()) {
                        logger.d("MS<doDeleteAllMessageInConv> delete file: " + filePath);
                        file.delete();
                    }
                }
            }

            cursor.close();
        }
        // delete message of conversation, notify conversation content changed.
        int num = contentResolver.delete(RcsContract.Message.CONTENT_URI, selection, selectionArgs);
        // The summary is left unchanged when no rows were deleted or updateConversationNow is
        // false.
        if (num > 0 && updateConversationNow) {
            ContentValues values = new ContentValues();
            values.put("_total_count", 0);
            values.put("_unread_count", 0);
            values.put("_msg_content", "");
            values.put("_msg_content_type", 0);
            values.put("_msg_status", 5);
            contentResolver.update(
                    ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId), values,
                    null, null);
        }
    }

    /**
     * doDeleteAllPMessageInConv
     */
    private void doDeleteAllPMessageInConv() {
        logger.d("MS<doDeleteAllPMessageInConv>");
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor qCursor = contentResolver.query(RcsContract.PConversation.CONTENT_URI, null, null, null,
                null);
        // Each public-account conversation is deleted one at a time by its uuid, messages first.
        while (qCursor != null && qCursor.moveToNext()) {
            String pa_uuid = qCursor.getString(qCursor.getColumnIndex("_pa_uuid"));
            doDeletePConversation(pa_uuid);
        }
        if (qCursor != null) {
            qCursor.close();
        }

    }

    /**
     * doDeletePConversation
     *
     * @param pa_uuid pa uuid
     */
    private void doDeletePConversation(String pa_uuid) {
        logger.d("MS<doDeletePConversation> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        // An empty or null uuid takes the branch without a bound argument.
        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        // Messages and their media go before the conversation row, while the uuid still links
        // them.
        doDeletePMessageInConv(pa_uuid);
        contentResolver.delete(RcsContract.PConversation.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.PConversation.CONTENT_URI, null);

    }

    /**
     * doDelteAllPMessageInConv
     *
     * @param pa_uuid where condition
     */
    private void doDeletePMessageInConv(String pa_uuid) {
        // Deletes the messages for one uuid, plus their MediaBasic and MediaArticle rows.
        // Listeners get a notification after each delete.
        logger.d("MS<doDeltePMessageInConv> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        Cursor pmcusor = contentResolver.query(RcsContract.PMessage.CONTENT_URI, null, where, whereArgs, null);
        //删除相关media消息
        while (pmcusor != null && pmcusor.moveToNext()) {

            String msg_uuid = pmcusor.getString(pmcusor.getColumnIndex("_msg_uuid"));
            // Rows without a message uuid have no media to remove.
            if(!TextUtils.isEmpty(msg_uuid)) {
                contentResolver.delete(RcsContract.MediaBasic.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaBasic.CONTENT_URI, null);

                contentResolver.delete(RcsContract.MediaArticle.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaArticle.CONTENT_URI, null);
            }

        }
        if (pmcusor != null) {
            pmcusor.close();
        }
        // Message rows are deleted only after the cursor that reads their uuids is closed.
        contentResolver.delete(RcsContract.PMessage.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.PMessage.CONTENT_URI, null);
    }


    /**
     * Same as doDeleteAllPMessageInConv, but for approval conversations.
     */
    private void doDeleteAllAMessageInConv() {
        logger.d("MS<doDeleteAllAMessageInConv>");
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor qCursor = contentResolver.query(RcsContract.ApprovalConversation.CONTENT_URI, null, null, null,
                null);
        while (qCursor != null && qCursor.moveToNext()) {
            String pa_uuid = qCursor.getString(qCursor.getColumnIndex("_pa_uuid"));
            doDeleteAConversation(pa_uuid);
        }
        if (qCursor != null) {
            qCursor.close();
        }

    }

    /**
     * Mirror of doDeletePConversation for approval tables; messages go before the conversation
     * row.
     */
    private void doDeleteAConversation(String pa_uuid) {
        logger.d("MS<doDeletePConversation> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        doDeleteAMessageInConv(pa_uuid);
        contentResolver.delete(RcsContract.ApprovalConversation.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.ApprovalConversation.CONTENT_URI, null);

    }

    /**
     * doDelteAllAMessageInConv
     *
     * @param pa_uuid where condition
     */
    private void doDeleteAMessageInConv(String pa_uuid) {
        // Mirror of doDeletePMessageInConv. Approval messages share the MediaBasic and
        // MediaArticle tables with public-account messages.
        logger.d("MS<doDeltePMessageInConv> pa_uuid: " + pa_uuid);

        ContentResolver contentResolver = mContext.getContentResolver();

        String where = TextUtils.isEmpty(pa_uuid) ? "_pa_uuid=" : "_pa_uuid= ? ";
        String[] whereArgs = TextUtils.isEmpty(pa_uuid) ? null : new String[] {
                pa_uuid
        };
        Cursor pmcusor = contentResolver.query(RcsContract.ApprovalMessage.CONTENT_URI, null, where, whereArgs, null);
        //删除相关media消息
        while (pmcusor != null && pmcusor.moveToNext()) {

            String msg_uuid = pmcusor.getString(pmcusor.getColumnIndex("_msg_uuid"));
            if(!TextUtils.isEmpty(msg_uuid)) {
                contentResolver.delete(RcsContract.MediaBasic.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaBasic.CONTENT_URI, null);

                contentResolver.delete(RcsContract.MediaArticle.CONTENT_URI,
                        "_msg_uuid= ? ", new String[] {
                                msg_uuid
                        });
                contentResolver.notifyChange(RcsContract.MediaArticle.CONTENT_URI, null);
            }

        }
        if (pmcusor != null) {
            pmcusor.close();
        }
        contentResolver.delete(RcsContract.ApprovalMessage.CONTENT_URI, where, whereArgs);
        contentResolver.notifyChange(RcsContract.ApprovalMessage.CONTENT_URI, null);
    }


    /**
     * doMarkConversationTop
     *
     * @param conversationId conversation id
     * @param topStatus whether the conversation is pinned
     */
    private void doMarkConversationTop(int conversationId, boolean topStatus) {
        logger.d("MS<doMarkConversationTop> conversation id: " + conversationId);

        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // Unpinning stores 0. Pinning takes the next value of the shared static maxPriority, so
        // the most recently pinned conversation has the highest value.
        int topValue = 0;
        if (topStatus) {
            topValue = ++ConversationListActivity.maxPriority;
        }

        values.put("_top", topValue);
        contentResolver.update(
                ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, conversationId), values, null,
                null);
    }

}
