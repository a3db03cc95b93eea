/*
 * Static helpers that read and write the app's RCS content provider through RCSApp's
 * ContentResolver, talk to an XMPP multi-user chat server, and format numbers, addresses and
 * times. Several methods look up a Recipient row by address and create it with _notify 11 if it is
 * missing; Conversation and Group rows then refer to that recipient or its address. Group saving
 * takes members and a room name from the caller, or fetches them from the server through
 * MultiUserChat and RoomInfo, then writes the Group row and its Recipient. Conversation
 * lookup-or-create runs under one shared lock, so two threads in these methods cannot both miss
 * the query and both insert a row.
 */
package com.evrerel.ercs.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.Patterns;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.smackx.XMPPLoginConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.XMPPException;
import com.evrerel.ercs.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import com.evrerel.ercs.smack.RoomInfo;

public class MsgUtil {
    public static final MyLogger logger = MyLogger.getLogger("MsgUtil");
    /**
     * Empty array used only as the monitor for getConversationId and getConversationIdByMulti, so
     * their query-then-insert steps run one thread at a time.
     */
    private static final byte[] sLock = new byte[0];
    public static final String COUNTRY_CODE = "+86";
    /**
     * Labels given to the ClipData built in copyMessage. The clip text is the same message content
     * column for every type; only the label differs.
     */
    public static final String CLIP_TEXT = "clip_text";
    public static final String CLIP_PICTURE = "clip_picture";
    public static final String CLIP_AUDIO = "clip_audio";
    /**
     * Returns null or the empty string unchanged. A number already starting with "+" is kept as
     * is; otherwise the "+86" prefix is added. For example "0086123" becomes "+86123" and "123"
     * becomes "+86123".
     */
    public static String getFormattedPhoneNumber(String number){
        if(null == number)
            return number;
        if(number.length() == 0)
            return number;
        if(!number.startsWith("+")){
            // A leading "0086" is the same country code written in international-dialing form, so
            // its four characters are dropped before "+86" is added rather than giving
            // "+860086...". A number such as "86123" has no "+" or "0086" and becomes "+8686123".
            if(number.startsWith("0086")){
                number = "+86" + number.substring(4);
            } else {
                number = "+86" + number;
            }
        }
        return number;
    }

    /**
     * 判别是邮箱
     * @param address
     * @return
     */
    public static boolean isEmailAddress(String address) {
        // Null or empty input is rejected before the pattern runs. Otherwise a "name <addr>" form
        // is reduced to the bracketed part, and that part must match the platform email pattern in
        // full.
        if (TextUtils.isEmpty(address)) {
            return false;
        }

        String s = extractAddrSpec(address);
        Matcher match = Patterns.EMAIL_ADDRESS.matcher(s);
        return match.matches();
    }

    /**
     * Returns the address spec from an email address string.
     *
     * @param addr An address string
     * @return The address spec string, part from the "name &lt;&gt;" format.
     */
    public static String extractAddrSpec(String addr) {
        // The whole string must match NAME_ADDR_EMAIL_PATTERN for the bracketed part to be
        // returned. Anything else, including a bare address with no angle brackets, is returned
        // unchanged.
        Matcher match = NAME_ADDR_EMAIL_PATTERN.matcher(addr);

        if (match.matches()) {
            return match.group(2);
        }
        return addr;
    }
    /**
     * Group 1 is the display name, either quoted or a run of characters without angle brackets or
     * quotes. Group 2 is the text inside one pair of angle brackets. Surrounding whitespace is
     * allowed.
     */
    public static final Pattern NAME_ADDR_EMAIL_PATTERN =
            Pattern.compile("\\s*(\"[^\"]*\"|[^<>\"]+)\\s*<([^<>]+)>\\s*");

    /**
     * 判别是否接收通知
     * @param address
     * @param addressType
     * @return
     */
    public static boolean isRecipientNotifyReceive(String address, int addressType){
        // -1 marks "no Recipient row found". notify starts at 11, the same value written for new
        // rows.
        int id = -1;
        int notify = 11;
        final String[] sRecipientColumns = new String[] {
                "_id",
                "_address_type",
                "_address",
                "_notify",
        };
        // Only the first row matching the address is used. Columns are read by position, so the
        // order of sRecipientColumns must stay in step with the getInt indices.
        Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI, sRecipientColumns, "_address=?", new String[]{address}, null);
        if (null != cur) {
            if (cur.moveToNext()) {
                id = cur.getInt(0);
                notify = cur.getInt(3);
                cur.close();
            } else {
                cur.close();
            }
        }
        // An unknown address gets a new Recipient row, which defaults to receiving notifications.
        // The result is true only if the insert returns a URI. get(1) and Integer.valueOf throw if
        // the URI has fewer than two path segments or a non-numeric id.
        if (id == -1) {
            // 创建recipient
            ContentValues vs = new ContentValues();
            vs.put("_address_type", addressType);
            vs.put("_address", address);
            vs.put("_notify", 11);
            Uri url = RCSApp.getInstance().getContentResolver().insert(RcsContract.Recipient.CONTENT_URI, vs);
            if (url != null && url.getPathSegments() != null) {
                String recId = url.getPathSegments().get(1);
                Integer.valueOf(recId);
                return true;
            } else {
                return false;
            }
        } else {
            // Existing rows pass when _notify is 10 or more, so both 10 and 11 give true and 1
            // gives false.
            if(notify >= 10){
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 判别是否接收通知详情
     * @param address
     * @param addressType
     * @return
     */
    public static boolean isRecipientNotifyDetailReceive(String address, int addressType){
        int id = -1;
        // Same lookup-or-create as isRecipientNotifyReceive. A newly created row is stored with
        // _notify 11 and is reported as receiving details.
        int notify = 11;
        final String[] sRecipientColumns = new String[] {
                "_id",
                "_address_type",
                "_address",
                "_notify",
        };
        Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI, sRecipientColumns, "_address=?", new String[]{address}, null);
        if (null != cur) {
            if (cur.moveToNext()) {
                id = cur.getInt(0);
                notify = cur.getInt(3);
                cur.close();
            } else {
                cur.close();
            }
        }
        if (id == -1) {
            // 创建recipient
            ContentValues vs = new ContentValues();
            vs.put("_address_type", addressType);
            vs.put("_address", address);
            vs.put("_notify", 11);
            Uri url = RCSApp.getInstance().getContentResolver().insert(RcsContract.Recipient.CONTENT_URI, vs);
            if (url != null && url.getPathSegments() != null) {
                String recId = url.getPathSegments().get(1);
                Integer.valueOf(recId);
                return true;
            } else {
                return false;
            }
        } else {
            // Only _notify equal to 11 passes here: 11 gives true, while 10, which still passes
            // isRecipientNotifyReceive, gives false.
            if(notify-10 == 1){
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * 根据packet id判断消息是否已存在
     * @param packetId
     * @return
     */
    public static boolean isMessageAlreadyExist(String packetId){
        // A null packet id is reported as existing, so callers treat it like a duplicate. A null
        // cursor is reported as not existing.
        if(null == packetId)
            return true;
        Cursor cursor = null;
        final String[] RCS_MESSAGE_PROJECTION = {
                "_id"
        };
        final String RCS_MESSAGE_SELECTION = "_packet_id = ? ";
        cursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Message.CONTENT_URI, RCS_MESSAGE_PROJECTION, RCS_MESSAGE_SELECTION, new String[]{packetId}, null);
        if(null != cursor){
            int count = cursor.getCount();
            boolean isMessageAlreadyExist = false;
            if(count>0){
                isMessageAlreadyExist = true;
            }
            cursor.close();
            return isMessageAlreadyExist;
        }
        return false;
    }

    /**
     * 直接从本地群表中判断群组是否存在
     * @param roomId
     * @return
     */
    public static boolean isGroupExist(String roomId){
        /*获取本地群组信息*/
        Cursor cursor = null;
        final String[] RCS_GROUP_PROJECTION = { "_id" };
        final String RCS_GROUP_SELECTION = "_contribution_id = ? ";
        // The group is present when any Group row has this contribution id. A null cursor gives
        // false.
        cursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Group.CONTENT_URI, RCS_GROUP_PROJECTION, RCS_GROUP_SELECTION, new String[]{roomId}, null);
        boolean flag = false;
        if(cursor != null){
            int count = cursor.getCount();
            if(count > 0){
                flag = true;
            } else {
                flag = false;
            }
            cursor.close();
        }
        return flag;
    }


    /**
     * Builds the room JID from the app-key form of the id, "@", and the configured conference
     * service. It then falls back from room name to subject to description when a value is null or
     * empty. Any exception, including a missing RoomInfo, is logged and gives null.
     */
    public static String getRoomSubject(String roomId){
        String name = null;
        try {
            RoomInfo r = RoomInfo.getRoomInfo(XmppConnectionManager.getInstance().getConnection(), StringUtils.getStringWithAppKey(roomId) + "@" + XMPPLoginConfig.getInstance().getXmppConferenceServiceName());
            name = r.getRoomName();
            if (name==null || name.equals("")) {
                name = r.getSubject();
                if (name==null || name.equals("")) {
                    name = r.getDescription();
                }
            }
        } catch (Exception e) {
            logger.e("获取房间名失败");
            MyLogger.getLogger("all").e("", e);
        }
        return name;
    }

    /**
     * 群不存在时插入本地群表，已存在时更新退出状态
     * @param name
     * @param subject
     * @param data
     * @return
     */
    public static boolean saveGroupsAndUpdate(String name, String subject, List<String> data) throws XMPPException {
        // The room id is taken from the address, and it keys both the Group row and the group's
        // Recipient row.
        String roomId = StringUtils.getIdFromAddress(name, true);

        String RCS_GROUP_SELECTION = "_contribution_id = ? ";
        if (!isGroupExist(roomId)) {

            // The MultiUserChat is used only when members must be fetched.
            // getMemberListWithOwnerfromServer returns null for a null muc, which ends the save
            // with false.
            MultiUserChat muc = MessageService.getService().getMuc(roomId);

            if (data == null) {
                // Fetched lists put owners first, so data.get(0) passed as chairman below is an
                // owner when the server returns any. A caller-supplied list must be non-empty,
                // because get(0) throws on an empty list.
                data = getMemberListWithOwnerfromServer(muc);
                if (data == null) {
                    logger.e(subject + ",获取的成员列表为 null");
                    return false;
                }
            }
            if(subject == null) {
                subject = getRoomSubject(roomId);
                if(subject == null)
                    return false;
            }
            // doInsertGroups queries existence again and writes the joined member list, subject
            // and chairman, then creates the group's Recipient if it is missing.
            doInsertGroups(roomId, subject, data, data.get(0));
        } else {
            //更新状态
            ContentValues vs = new ContentValues();
            // For a group already stored locally, only the quit flag is reset to 0. Members and
            // subject are left as they are.
            vs.put("_quit", 0);
            RCSApp.getInstance().getContentResolver().update(RcsContract.Group.CONTENT_URI, vs, RCS_GROUP_SELECTION, new String[]{roomId});
        }
        return true;
    }



    /**
     * Same insert path as saveGroupsAndUpdate, but an existing Group row is left untouched,
     * including its _quit value. It returns false only when the members or subject cannot be
     * obtained.
     */
    public static boolean saveGroupsIfNotExist(String name, String subject, List<String> data) throws XMPPException {
        String roomId = StringUtils.getIdFromAddress(name, true);
        if (!isGroupExist(roomId)) {

            MultiUserChat muc = MessageService.getService().getMuc(roomId);

            if (data == null) {
                data = getMemberListWithOwnerfromServer(muc);
                if (data == null) {
                    logger.e(subject + ",获取的成员列表为 null");
                    return false;
                }
            }
            if(subject == null) {
                subject = getRoomSubject(roomId);
                if(subject == null)
                    return false;
            }
            doInsertGroups(roomId, subject, data, data.get(0));
        }
        return true;
    }

    /**
     * @param name 房间id
     * @param subject 房间名称
     * @param data 房间成员id
     */
    private static void doInsertGroups(String name, String subject, List<String> data, String ChairMan) {
        // A null subject writes nothing. The callers shown replace a null subject before calling.
        if (subject == null) {
            return;
        }
        //默认房间不存在
        boolean flag = false;
        final String[] RCS_GROUP_PROJECTION = { "_id", };
        final String RCS_GROUP_SELECTION = "_contribution_id = ? ";
        Cursor cursor = null;
        String myid = name;//房间id
        //判断房间id是否存在
        cursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Group.CONTENT_URI, RCS_GROUP_PROJECTION, RCS_GROUP_SELECTION, new String[]{myid}, null);
        // flag records whether the Group row already exists, which decides between update and
        // insert below.
        if(cursor != null){
            int count = cursor.getCount();
            if(count > 0)
                flag = true;
            else
                flag = false;
            cursor.close();
        }

        ContentValues vs = new ContentValues();
        StringBuilder sb = new StringBuilder();
        // Members are joined with ";" and the final separator is cut off, so ["a","b"] is stored
        // as "a;b". data must hold at least one entry, or substring gets -1.
        for(String address:data){
            sb.append(address);
            sb.append(";");
        }
        vs.put("_uri", "");
        vs.put("_subject", subject);
        vs.put("_portrait", myid);
        vs.put("_members", sb.substring(0, sb.length()-1));
        vs.put("_chairman",ChairMan);
        // An existing row is updated and un-quit. A new row also gets the contribution id, which
        // later lookups use as its key.
        if(flag){
            vs.put("_quit", 0);
            RCSApp.getInstance().getContentResolver().update(RcsContract.Group.CONTENT_URI, vs, RCS_GROUP_SELECTION, new String[]{myid});
        } else {
            vs.put("_contribution_id", myid);
            RCSApp.getInstance().getContentResolver().insert(RcsContract.Group.CONTENT_URI, vs);
        }
        /*创建group的同时，创建Recipient*/
        int id = -1;
        final String[] sRecipientColumns = new String[] {
                "_id",
                "_address_type",
                "_address",
                "_notify",
        };
        // The room id doubles as the Recipient address. A new group Recipient is created with
        // address type 1 and _notify 11, the same default as the notify checks above.
        Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI, sRecipientColumns, "_address=?", new String[]{name}, null);
        if (null != cur) {
            if (cur.moveToNext()) {
                id = cur.getInt(0);
                cur.close();
            } else {
                cur.close();
            }
        }
        if (id == -1) {
            // 创建recipient
            vs = new ContentValues();
            vs.put("_address_type", 1);
            vs.put("_address", name);
            vs.put("_notify", 11);
            Uri url = RCSApp.getInstance().getContentResolver().insert(RcsContract.Recipient.CONTENT_URI, vs);
            if (url != null) {
                String recId = url.getPathSegments().get(1);
                int recipientId = Integer.valueOf(recId);
            }
        }
    }

    /**
     * Returns the server's member affiliates as ids taken from their JIDs, in the server's order.
     * It gives null for a null muc or when the request throws; the exception is logged.
     */
    public static ArrayList<String> getMemberListfromServer(MultiUserChat muc){
        if(muc == null)
            return null;
        try {
            Collection<Affiliate> members = muc.getMembers();
            ArrayList<String> mList = new ArrayList<>();
            Iterator<Affiliate> iterator = members.iterator();
            Affiliate affiliate;
            while(iterator.hasNext()){
                affiliate = iterator.next();
                mList .add(StringUtils.getIdFromAddress(affiliate.getJid(), false));
            }
            return mList;
        } catch (Exception e){
            MyLogger.getLogger("all").e("", e);
        }
        return null;
    }

    /**
     * Owners come first and plain members follow, which is why callers use element 0 as the
     * chairman. If the member request fails, only the owners are returned. A failure while reading
     * owners gives null.
     */
    public static ArrayList<String> getMemberListWithOwnerfromServer(MultiUserChat muc) throws XMPPException {
        if(muc == null)
            return null;
        try {
            Collection<Affiliate> ownerCollec = muc.getOwners();
            ArrayList<String> mList = new ArrayList<>();
            Iterator<Affiliate> iterator = ownerCollec.iterator();
            Affiliate affiliate;
            while(iterator.hasNext()){
                affiliate = iterator.next();
                mList.add(StringUtils.getIdFromAddress(affiliate.getJid(), false));
            }
            ArrayList<String> data = getMemberListfromServer(muc);
            if(data != null)
                mList.addAll(data);
            return mList;
        } catch (Exception e){
            MyLogger.getLogger("all").e("", e);
        }
        return null;
    }

    /**
     * 获取群主id文本，以“；”分割
     * @param muc
     * @return
     */
    public static String getMemberStringByMuc(MultiUserChat muc){
        // Joins the local part of each owner JID, the text before "@", with ";". A null muc or a
        // failing request is logged and yields the empty string rather than null.
        StringBuilder sb = new StringBuilder();
        try {
            Collection<Affiliate> ownerCollec = muc.getOwners();
            Iterator<Affiliate> iterator = ownerCollec.iterator();
            Affiliate affiliate;
            while(iterator.hasNext()){
                affiliate = iterator.next();
                sb.append(affiliate.getJid().split("@")[0]);
                sb.append(";");
            }
            // The trailing ";" is removed. With one owner "x" the builder holds "x;" and the
            // result is "x".
            if(sb.length() > 1)
                sb.deleteCharAt(sb.length()-1);//删掉最后一个";"
        } catch (Exception e){
            MyLogger.getLogger("all").e("", e);
        }
        return sb.toString();
    }

    /**
     * Counts conversations with a nonzero unread count, not the number of unread messages. A null
     * cursor gives 0.
     */
    public static int getConversationNum() {
        int amount = 0;

        final String[] RCS_CONVERSATION_PROJECTION = { "_id", };
        final String RCS_CONVERSATION_SELECTION = "_unread_count != ? ";
        Cursor cursor = RCSApp.getInstance().getContentResolver().query(RcsContract.Conversation.CONTENT_URI,
                RCS_CONVERSATION_PROJECTION, RCS_CONVERSATION_SELECTION, new String[] { "0" }, null);
        if (cursor != null) {
            amount = cursor.getCount();
            cursor.close();
        }
        return amount;
    }

    public static int getConversationUnreadNum() {
        int amount = 0;

        ContentResolver resolver = RCSApp.getInstance().getContentResolver();
        // The projection is an SQL aggregate, so the cursor holds one row with the total unread
        // count across the selected conversations.
        final String[] RCS_CONVERSATION_PROJECTION = { "sum(_unread_count)" };
        final String RCS_CONVERSATION_SELECTION = "_unread_count != ? ";
        Cursor cursor = resolver.query(RcsContract.Conversation.CONTENT_URI, RCS_CONVERSATION_PROJECTION, RCS_CONVERSATION_SELECTION, new String[] { "0" }, null);

        if(cursor != null && cursor.moveToNext()){
            amount = cursor.getInt(0);
            cursor.close();
        }
        return amount;
    }

    /**
     * 通过address_type和address获取会话id
     * 若该conversation不存在，则添加conversation
     *
     * @param addressType
     * @param address
     * @return 返回会话id
     */
    public static int getConversationId(int addressType, String address, int conversationType) {
        // The lock spans the Recipient and Conversation lookups and inserts, so concurrent callers
        // for the same address get one row each. Any exception, including a null address when the
        // type is not 9, makes the method return -1.
        synchronized (sLock) {
            try {
                int conversationId = -1;
                int recipientId = -1;
                ContentResolver resolver = RCSApp.getInstance().getContentResolver();
                Log.e("how", "address:" + address + "conversationType:" + conversationType + "addressType:" + addressType);
                // Type 9, or any address containing "msggw1", maps to the single existing type-9
                // conversation. That conversation is never created here: no row gives -1, and a
                // null cursor falls through to return -1 as well.
                if (conversationType == 9 || address.contains("msggw1")) {
                    Cursor cur = resolver.query(RcsContract.Conversation.CONTENT_URI, new String[]{"_id"}, "_type=?", new String[]{"9"}, null);
                    if (null != cur) {
                        if (cur.moveToNext()) {
                            conversationId = cur.getInt(0);
                            cur.close();
                            return conversationId;
                        } else {
                            cur.close();
                            return -1;
                        }
                    }
                } else {
                    // 查询Recipient表，以确定address对应的id
                    final String[] sRecipientColumns = new String[]{
                            "_id",
                            "_address_type",
                            "_address",
                            "_notify",
                    };
                    Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI, sRecipientColumns, "_address=?", new String[]{address}, null);
                    if (null != cur) {
                        if (cur.moveToNext()) {
                            recipientId = cur.getInt(0);
                            cur.close();
                        } else {
                            cur.close();
                        }
                    }
                    // An insert for a new address returns a URI whose second path segment is the
                    // new row id. For example, a URI with segments [recipient, 42] gives
                    // recipientId 42.
                    if (recipientId == -1) {
                        // 创建recipient
                        ContentValues vs = new ContentValues();
                        vs.put("_address_type", addressType);
                        vs.put("_address", address);
                        vs.put("_notify", 11);
                        Uri url = resolver.insert(RcsContract.Recipient.CONTENT_URI, vs);
                        String recId = url.getPathSegments().get(1);
                        recipientId = Integer.valueOf(recId);
                    }
                    String[] RCS_CONVERSATION_PROJECTION = {"_id"};
                    String RCS_CONVERSATION_SELECTION = "_recipient_id = ? ";

                    // One conversation per recipient id: the first match is reused. Otherwise a
                    // conversation is created with the current second-truncated time, empty
                    // content and -1 status and direction placeholders.
                    Cursor c = resolver.query(RcsContract.Conversation.CONTENT_URI, RCS_CONVERSATION_PROJECTION, RCS_CONVERSATION_SELECTION, new String[]{String.valueOf(recipientId)}, null);
                    if (null != c) {
                        if (c.moveToNext()) {
                            conversationId = c.getInt(c.getColumnIndexOrThrow("_id"));
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("_recipient_id", recipientId);
                            values.put("_type", conversationType);
                            values.put("_date", getCurrentTime());
                            values.put("_msg_content_type", 0);
                            values.put("_msg_content", "");
                            values.put("_msg_status", -1);
                            values.put("_msg_send_recv", -1);
                            Uri uri = resolver.insert(RcsContract.Conversation.CONTENT_URI, values);
                            String convId = uri.getPathSegments().get(1);
                            conversationId = Integer.valueOf(convId);
                        }
                        c.close();
                    }
                }
                return conversationId;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Package-private variant for several addresses. Each address is resolved to a Recipient id,
     * created if needed, and the conversation is keyed by those ids joined with commas. It has no
     * catch, so a failed insert throws to the caller instead of returning -1.
     */
    static int getConversationIdByMulti(int addressType, String[] address, int conversationType) {
        synchronized (sLock) {
            int conversationId = -1;
            ContentResolver resolver = RCSApp.getInstance().getContentResolver();
            StringBuilder nums = new StringBuilder();
            for (int i = 0; i < address.length; i++) {
                int recipientId = -1;

                // 查询Recipient表，以确定address对应的id
                final String[] sRecipientColumns = new String[]{
                        "_id",
                        "_address_type",
                        "_address",
                        "_notify",
                };
                Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI, sRecipientColumns, "_address=?", new String[]{address[i]}, null);
                if (null != cur) {
                    if (cur.moveToNext()) {
                        recipientId = cur.getInt(0);
                        cur.close();
                    } else {
                        cur.close();
                    }
                }
                if (recipientId == -1) {
                    // 创建recipient
                    ContentValues vs = new ContentValues();
                    vs.put("_address_type", addressType);
                    vs.put("_address", address[i]);
                    vs.put("_notify", 11);
                    Uri url = resolver.insert(RcsContract.Recipient.CONTENT_URI, vs);
                    String recId = url.getPathSegments().get(1);
                    recipientId = Integer.valueOf(recId);
                }
                // The key keeps the input order: addresses resolving to ids 5 and 8 give "5,8",
                // while the reverse order gives "8,5" and therefore a different conversation.
                if (i != address.length - 1)
                    nums.append(recipientId + ",");
                else
                    nums.append(recipientId);
            }
            String[] RCS_CONVERSATION_PROJECTION = {"_id"};
            String RCS_CONVERSATION_SELECTION = "_recipient_id = ? ";

            // The comma-joined string is compared for equality with _recipient_id, so only a
            // conversation created with the same ids in the same order matches.
            Cursor c = resolver.query(RcsContract.Conversation.CONTENT_URI, RCS_CONVERSATION_PROJECTION, RCS_CONVERSATION_SELECTION, new String[]{nums.toString()}, null);
            if (null != c) {
                if (c.moveToNext()) {
                    conversationId = c.getInt(c.getColumnIndexOrThrow("_id"));
                } else {
                    ContentValues values = new ContentValues();
                    values.put("_recipient_id", nums.toString());
                    values.put("_type", conversationType);
                    values.put("_date", getCurrentTime());
                    values.put("_msg_content_type", 0);
                    values.put("_msg_content", "");
                    values.put("_msg_status", -1);
                    // The new row stores the joined ids as its recipient key. Unlike
                    // getConversationId, it sets no _msg_send_recv.
                    Uri uri = RCSApp.getInstance().getContentResolver().insert(RcsContract.Conversation.CONTENT_URI, values);
                    String convId = uri.getPathSegments().get(1);
                    conversationId = Integer.valueOf(convId);
                }
                c.close();
            }
            return conversationId;
        }
    }

    /**
     * Picks the pattern by the message's calendar day in the default time zone. A time on today's
     * date shows only "HH:mm". A time on the previous calendar day shows the yesterday string plus
     * the time. Any other day, including future ones, shows the full date and time.
     */
    public static String getFormattedTime(Context context, long milliseconds) {

        Time msgTime = new Time();
        msgTime.set(milliseconds);

        Time nowTime = new Time();
        nowTime.setToNow();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        Calendar y = Calendar.getInstance();
        // y is "now minus one day". Comparing year and day-of-year handles the year boundary: on
        // January 1 a message from December 31 of the prior year counts as yesterday.
        y.add(Calendar.DAY_OF_YEAR, -1);

        int amOrPm = c.get(Calendar.AM_PM);
        SimpleDateFormat sdf;
        Locale locale = Locale.getDefault();
        // Today shows only the time. The previous calendar day uses the yesterday string plus the
        // time, and anything else shows the full date.
        if (nowTime.year == msgTime.year && nowTime.month == msgTime.month
                && nowTime.monthDay == msgTime.monthDay) {
            // Both AM and PM use the 24-hour "HH:mm" pattern, so amOrPm does not change the
            // output.
            if (amOrPm == 1) {
                sdf = new SimpleDateFormat("HH:mm", locale);
            } else {
                sdf = new SimpleDateFormat("HH:mm", locale);
            }
        } else if (y.get(Calendar.YEAR) == c.get(Calendar.YEAR) && y.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
            if (amOrPm == 1) {
                sdf = new SimpleDateFormat(context.getString(R.string.msg_time_yestoday) + " HH:mm", locale);
            } else {
                sdf = new SimpleDateFormat(context.getString(R.string.msg_time_yestoday) + " HH:mm", locale);
            }
        } else {
            // Messages older than yesterday show the year, for example "2020-03-05 14:07".
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
        }
        Date d = new Date(milliseconds);
        return sdf.format(d);
    }


    /**
     * 时间获取，精确到分钟
     *
     * @param milliseconds
     * @return
     */
    public static String getFormattedTime(long milliseconds) {
        SimpleDateFormat sdf;
        Locale locale = Locale.getDefault();
        // Month and day with Chinese unit characters and a 24-hour time, with no year and no
        // seconds.
        sdf = new SimpleDateFormat("MM月dd日 HH:mm", locale);
        Date d = new Date(milliseconds);
        return sdf.format(d);
    }


    /**
     * 复制信息到剪贴板
     *
     * @param context
     * @param rid
     */
    public static void copyMessage(final Context context, int rid) {
        final String[] sRcsMessageColumns = new String[]{
                "_content",
                "_content_type",
        };
        ContentResolver resolver = context.getContentResolver();
        // rid is the Message row id appended to the URI, so at most one row is read. Column 0 is
        // the content and column 1 the content type.
        Cursor cursor = resolver.query(ContentUris.withAppendedId(RcsContract.Message.CONTENT_URI, rid), sRcsMessageColumns, null, null, null);
        if(null != cursor){
            if(cursor.getCount() > 0){
                cursor.moveToNext();
                int contentType = cursor.getInt(1);
                String content = cursor.getString(0);
                ClipData clipData = null;
                // Types 0 and 11 are copied as text, 1 as picture and 2 as audio. Any other type
                // builds no clip, and the clipboard is left unchanged.
                switch(contentType){
                    case 0:
                        clipData = ClipData.newPlainText(CLIP_TEXT, content);
                        break;
                    case 1:
                        clipData = ClipData.newPlainText(CLIP_PICTURE, content);
                        break;
                    case 2:
                        clipData = ClipData.newPlainText(CLIP_AUDIO, content);
                        break;
                    case 11:
                        clipData = ClipData.newPlainText(CLIP_TEXT, content);
                        break;
                    default:
                        break;
                }
                if(null != clipData){
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(clipData);
                }
            }

            cursor.close();
        }
    }

    /**
     * 消息发送时的时间戳，精确到秒
     * @return
     */
    public static long getCurrentTime(){
        // Integer division drops the milliseconds: 1234567 becomes 1234000. Stored times are
        // therefore always whole seconds.
        return System.currentTimeMillis() / 1000 * 1000;
    }

    /**
     * 通过手机号获取imacct
     * @param address
     * @return
     */
    public static String getImacctByPhone(String address){
        // Looks up the contact by phone number and returns its imacct, or null when no contact
        // matches.
        ContactInfo contactInfo = ContactsUtil.getInstance(RCSApp.getInstance()).getContactByPhone(address);
        String imacct = null;
        if(null != contactInfo)
            imacct = contactInfo.imacct;

        return imacct;
    }

    /**
     * Constant that restore adds back after the shift.
     */
    private static final long twepoch = 1361753741828L;
    /**
     * Drops the low timestampLeftShift bits and adds twepoch. With the shift at 18, a guid of 5 <<
     * 18 = 1310720 gives 5 + 1361753741828 = 1361753741833.
     */
    public static long restore(long guid){
        return (guid >> timestampLeftShift) + twepoch;
    }

    /**
     * Read by restore at call time; by then class initialization has set it to 18.
     */
    private static int timestampLeftShift = 18;

    /**
     * 通过contribution_id获取群名字
     * @param contribution_id
     * @return
     */
    public static String getGroupSubject(String contribution_id){
        // Returns the stored subject of the Group row with this contribution id. When no row
        // matches, or the cursor is null, the id itself is returned as the name.
        ContentResolver resolver = RCSApp.getInstance().getContentResolver();
        String selection = "_contribution_id = ?";
        String[] name = new String[]{contribution_id};
        final String[] sGroupColumn = new String[] {
                "_subject"
        };
        Cursor cursor = resolver.query(RcsContract.Group.CONTENT_URI, sGroupColumn , selection, name , null);
        if(null != cursor && cursor.moveToNext()) {
            contribution_id = cursor.getString(0);
            cursor.close();
        } else {
            if(null != cursor)
                cursor.close();
        }
        return contribution_id;
    }

    /**
     * True only when the Group row's _quit column is exactly 1. A missing row or a null cursor
     * gives false.
     */
    public  static Boolean isGroupQuit(String contribution_id) {
        ContentResolver resolver = RCSApp.getInstance().getContentResolver();
        String selection = "_contribution_id = ?";
        String[] name = new String[]{contribution_id};
        final String[] sGroupColumn = new String[] {
                "_quit"
        };
        Boolean quit=false;
        Cursor cursor = resolver.query(RcsContract.Group.CONTENT_URI, sGroupColumn , selection, name , null);
        if(null != cursor && cursor.moveToNext()) {
            quit = cursor.getInt(0)==1;
            cursor.close();
        } else {
            if(null != cursor)
                cursor.close();
        }
        return quit;
    }

    /**
     * The null projection fetches every column for the Conversation constructor. On a match the
     * positioned cursor is passed to that constructor and is not closed here. No match gives null.
     */
    public static Conversation getConversationById(int id){
        ContentResolver resolver = RCSApp.getInstance().getContentResolver();
        String selection = "_id =?";
        String[] name = new String[]{String.valueOf(id)};
        Cursor cursor = resolver.query(RcsContract.Conversation.CONTENT_URI, null , selection, name , null);
        if(null != cursor && cursor.moveToNext()) {
            return new Conversation(cursor);
        } else {
            if(null != cursor)
                cursor.close();
        }
        return null;
    }

}
