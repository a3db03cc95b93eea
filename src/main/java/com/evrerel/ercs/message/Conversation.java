/*
 * Holds one row of the RCS conversation list plus the recipients it refers to. The constructor and
 * refresh read the cursor's current row by fixed column indexes. Except for notification and
 * approval conversations, they then split the recipient ID column and query the Recipient table
 * once per ID, building a RecipientList with contact details loaded. compareTo orders
 * conversations by date, newest first.
 */
package com.evrerel.ercs.message;

import android.database.Cursor;

import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

public class Conversation implements Comparable {

    /**
     * Projection for queries that feed this class; the RCS_ index constants below are positions in
     * this array, so reordering it means changing them together.
     */
    public static final String[] sRcsConversationColumns = {
            "_id",
            "_recipient_id",
            "_type",
            "_msg_content",
            "_total_count",
            "_unread_count",
            "_date",
            "_msg_status",
            "_msg_content_type",
            "_top"
    };
    public static final int RCS_ID = 0;
    public static final int RCS_RECIPIENT_ID = 1;
    public static final int RCS_TYPE = 2;
    public static final int RCS_MSG_CONTENT = 3;
    public static final int RCS_TOTAL_COUNT = 4;
    public static final int RCS_UNREAD_COUNT = 5;
    public static final int RCS_DATE = 6;
    public static final int RCS_MSG_STATUS = 7;
    public static final int RCS_MSG_CONTENT_TYPE = 8;
    public static final int RCS_TOP = 9;

    private MyLogger logger = MyLogger.getLogger("XXX");
    private RecipientList mRecipientList;
    private int mId;
    /**
     * Type and status stay -1 and the recipient list stays null when the no-argument constructor
     * is used or the cursor was null or closed.
     */
    private int mType = -1;
    private long mDate = 0;
    private int mTotalCount;
    private String mMsgContent;
    private int mMsgStatus = -1;
    private int mUnreadCount;
    private int mMsgContentType;
    private boolean mHide;
    private boolean mTop;

    private int mMsgSendRecv;

    /**
     * Set only through setMembers; it is separate from getMultiMemberList, which derives addresses
     * from the recipient list.
     */
    private String [] members;

    public String [] getMembers(){
        return members;
    }

    public void setMembers(String [] members){
        this.members = members;
    }

    public Conversation() {
    }

    /**
     * Reads the row the cursor already points at and never moves the cursor; a null or closed
     * cursor leaves every field at its default.
     */
    public Conversation(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        mRecipientList = new RecipientList();
        mId = cursor.getInt(RCS_ID);
        mType = cursor.getInt(RCS_TYPE);
        mDate = cursor.getLong(RCS_DATE);
        mTotalCount = cursor.getInt(RCS_TOTAL_COUNT);
        mMsgContent = cursor.getString(RCS_MSG_CONTENT);
        mMsgStatus = cursor.getInt(RCS_MSG_STATUS);
        mUnreadCount = cursor.getInt(RCS_UNREAD_COUNT);
        mMsgContentType = cursor.getInt(RCS_MSG_CONTENT_TYPE);
        mTop = cursor.getInt(RCS_TOP) > 0 ? true : false;
        // conversation types 8 and 11 carry no recipient rows
        if (mType == RcsContract.Conversation.TYPE_NOTIFICATION || mType == RcsContract.Conversation.TYPE_APPROVAL) {
            return;
        }
        // The column holds recipient row IDs separated by commas, so "3,5" gives two lookups; a
        // value without a comma is taken as one ID.
        String contactIds = cursor.getString(RCS_RECIPIENT_ID);
        String[] ids;
        if (contactIds.contains(",")) {
            ids = contactIds.split(",");
        } else {
            ids = new String[]{contactIds};
        }
        // Only the comma branch can produce an empty array, for example when the column is just
        // ",".
        if (ids == null || ids.length == 0) {
            logger.d("Conversation has no contact!!!");
            return;
        }

        for (String idString : ids) {
            // Each ID must be numeric, since Integer.valueOf throws on anything else.
            int id = Integer.valueOf(idString);
            Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
                    new String[]{"_id", "_address_type", "_address", "_notify"},
                    "_id=" + id, null, null);
            // Only the first matching row is used, and the cursor is closed before contact info is
            // loaded; an ID with no row is skipped, so the list can be shorter than the ID string.
            if (cur != null) {
                if (cur.moveToNext()){
                    RecipientInfo ci = new RecipientInfo(cur.getInt(1), cur.getString(2),
                            cur.getInt(3));
                    cur.close();
                    ci.loadContactInfo(RCSApp.getInstance());
                    mRecipientList.add(ci);
                }else {
                    cur.close();
                }
            }
        }
    }

    public RecipientList getContactList() {
        return mRecipientList;
    }

    public int getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public long getDate() {
        return mDate;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Needs the recipient list built from a cursor; that list is null for conversations made
     * without one.
     */
    public String getDisplayName() {
        return mRecipientList.getDisplayName();
    }

    public String getGroupUri() {
        return mRecipientList.getGroupUri();
    }

    public String getMessageContent() {
        return mMsgContent;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public int getMessageType() {
        return mMsgContentType;
    }

    public int getMessageStatus() {
        return mMsgStatus;
    }

    public boolean isTopConversation() {
        return mTop;
    }

    public void setTopConversation(Boolean top) {
        this.mTop = top;
    }

    /**
     * Returns the recipients' addresses in the order their IDs appear in the recipient column.
     */
    public String [] getMultiMemberList(){
        String[] members = new String[mRecipientList.size()];
        for (int j = 0; j < mRecipientList.size(); j++) {
            members[j] = mRecipientList.get(j).getAddress();
        }
        return members;
    }

    public void dump() {
        logger.d("Conversation <" + mType + "> ---------------------------------------------------------------");
        logger.d("Id:" + mId + ", Date: " + mDate + ", Total: " + mTotalCount + ", Msg: " + mMsgContent + ", Msg status: " + mMsgStatus);
        for (RecipientInfo ci : mRecipientList) {
            if (ci != null) {
                ci.dump();
            }
        }
        logger.d("------------------------------------------------------------------------------");
    }

    @Override
    public int compareTo(Object o) {
        // For example, dates 200 and 100 give -1, so sorting puts 200 first; equal dates compare
        // as 0.
        Conversation that = (Conversation) o;
        // descending order for compare
        return (mDate == that.mDate) ? 0 : ((mDate > that.mDate) ? -1 : 1);
    }


    /**
     * Repeats the constructor's steps to reload an existing object; a null or closed cursor leaves
     * the previous state untouched.
     */
    public void refresh(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }

        mRecipientList = new RecipientList();
        mId = cursor.getInt(RCS_ID);
        mType = cursor.getInt(RCS_TYPE);
        mDate = cursor.getLong(RCS_DATE);
        mTotalCount = cursor.getInt(RCS_TOTAL_COUNT);
        mMsgContent = cursor.getString(RCS_MSG_CONTENT);
        mMsgStatus = cursor.getInt(RCS_MSG_STATUS);
        mUnreadCount = cursor.getInt(RCS_UNREAD_COUNT);
        mMsgContentType = cursor.getInt(RCS_MSG_CONTENT_TYPE);
        mTop = cursor.getInt(RCS_TOP) > 0 ? true : false;
        // conversation types 8 and 11 carry no recipient rows
        if (mType == RcsContract.Conversation.TYPE_NOTIFICATION || mType == RcsContract.Conversation.TYPE_APPROVAL) {
            return;
        }
        String contactIds = cursor.getString(RCS_RECIPIENT_ID);
        String[] ids;
        if (contactIds.contains(",")) {
            ids = contactIds.split(",");
        } else {
            // Unlike the constructor, a value without commas is split on spaces here, so "3 5"
            // also gives two lookups.
            ids = contactIds.split(" ");
        }
        if (ids == null || ids.length == 0) {
            logger.d("Conversation has no contact!!!");
            return;
        }

        for (String idString : ids) {
            int id = Integer.valueOf(idString);
            Cursor cur = RCSApp.getInstance().getContentResolver().query(RcsContract.Recipient.CONTENT_URI,
                    new String[]{"_id", "_address_type", "_address", "_notify"},
                    "_id=" + id, null, null);
            if (cur != null) {
                if (cur.moveToNext()) {
                    RecipientInfo ci = new RecipientInfo(cur.getInt(1), cur.getString(2),
                            cur.getInt(3));
                    cur.close();
                    ci.loadContactInfo(RCSApp.getInstance());
                    mRecipientList.add(ci);
                } else {
                    cur.close();
                }
            }
        }
    }
}
