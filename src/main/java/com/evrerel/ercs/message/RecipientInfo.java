/*
 * Holds what is known about one message recipient, a single user or a group, keyed by its raw
 * address. The name starts equal to the address and mId starts at -1. loadContactInfo then fills
 * the fields, from the contacts helper for a single user or from the first matching row of the
 * group table for a group. The loaders and most accessors synchronize on the instance, so a load
 * and a read do not interleave. A helper reads a contact's photo into a byte array.
 */
package com.evrerel.ercs.message;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.provider.RcsContract;
import com.evrerel.ercs.util.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RecipientInfo {
    private static final MyLogger logger = MyLogger.getLogger("XXX");
    public static final String GROUP_MEMBER_SEPARATOR = ";";
    /**
     * The column order here fixes the index constants below; changing one requires changing the
     * other.
     */
    private static final String[] GROUP_PROJECTION = new String[]{"_id", "_uri", "_subject"
            , "_members", "_portrait", "_chairman", "_quit"};
    private static final int GROUP_ID_COLUMN = 0;
    private static final int GROUP_URI_COLUMN = 1;
    private static final int GROUP_SUBJECT_COLUMN = 2;
    private static final int GROUP_MEMBER_COLUMN = 3;
    private static final int GROUP_PORTRAIT_COLUMN = 4;
    private static final int GROUP_CHAIRMAN_COLUMN = 5;
    private static final int GROUP_QUIT = 6;
    /**
     * Groups are found by matching _contribution_id against the recipient's address.
     */
    private static final String GROUP_SELECTION = "_contribution_id = ? ";

    /**
     * The name starts as the raw address, so a recipient that is never resolved still has
     * something to display.
     */
    public RecipientInfo(int type, String rawAddress, int notify) {
        mType = type;
        mAddress = rawAddress;
        mName = rawAddress;
        mNotify = notify;
    }

    private String mName;
    private String mAddress;
    private int mType;
    /**
     * -1 means not yet resolved to a contact or group row.
     */
    private long mId = -1;
    private BitmapDrawable mAvatar;
    private byte[] mAvatarData;
    private int mNotify;

    private String mGroupUri;
    private boolean mGroupIsQuit;
    private String mGroupChairman;
    private String[] mGroupMembers;

    /**
     * Types other than the two handled leave all fields unchanged.
     */
    public synchronized void loadContactInfo(Context context) {
        // type 0: single user, type 1: group
        switch (mType) {
            case RcsContract.Recipient.TYPE_RCS:
                loadContactInfoFromPhoneNumber(context);
                break;
            case RcsContract.Recipient.TYPE_GROUP:
                loadContactInfoFromGroup(context);
                break;
        }
    }

    private synchronized void loadContactInfoFromPhoneNumber(Context context) {
        ContactInfo c = ContactsUtil.getInstance(context).getContactByImacct(mAddress);
        if (c != null) {
            // The contact's uid must be a decimal string, since it is parsed to a long.
            mId = Long.parseLong(c.uid);
            mName = c.name;
        }
        // When no contact was found and no earlier load set an id, the name falls back to the
        // address.
        if (mId == -1) {
            mName = mAddress;
        }
    }

    private synchronized void loadContactInfoFromGroup(Context context) {
        Cursor cur = context.getContentResolver().query(RcsContract.Group.CONTENT_URI, GROUP_PROJECTION, GROUP_SELECTION,
                new String[]{mAddress}, null);
        if (cur != null) {
            // Only the first matching row is used; with no row, the fields keep their previous
            // values.
            if (cur.moveToFirst()) {
                mId = cur.getLong(GROUP_ID_COLUMN);
                mName = cur.getString(GROUP_SUBJECT_COLUMN);
                mGroupUri = cur.getString(GROUP_URI_COLUMN);
                // Members are stored as one string joined by ";", e.g. "a;b;c" becomes three
                // entries.
                mGroupMembers = cur.getString(GROUP_MEMBER_COLUMN).split(GROUP_MEMBER_SEPARATOR);
                mGroupChairman = cur.getString(GROUP_CHAIRMAN_COLUMN);
                // The quit flag is true only for the stored value 1.
                mGroupIsQuit = cur.getInt(GROUP_QUIT) == 1;
            }
            cur.close();
        }
        if (mId == -1) {
        }
    }

    /**
     * Copies the photo stream of the given contact id into memory in 4096-byte chunks. Returns
     * null when mId is 0, an avatar drawable is already set, the contact has no photo, or reading
     * fails. The stream is closed in every case where it was opened.
     */
    private byte[] loadAvatarData(Context context, long id) {
        byte[] data = null;
        if (mId != 0 && mAvatar == null) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            try {
                if (inputStream != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = inputStream.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    data = out.toByteArray();
                }
            } catch (IOException e) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return data;
    }

    public void dump() {
        logger.d("RecipientInfo: " + mAddress + ", type: " + mType + ", id:" + mId + ", name: " + mName
                + ", portrait:" + mAvatarData + " [" + mGroupUri + "]" + "Group QUIT:" + mGroupIsQuit);
        if (mType == RcsContract.Recipient.TYPE_GROUP && mGroupMembers != null) {
            for (String m : mGroupMembers) {
                logger.d("     member:" + m);
            }
        }
    }

    public synchronized String getAddress() {
        return mAddress;
    }

    public synchronized boolean isQuitedGroup() {
        return mGroupIsQuit;
    }

    public synchronized String[] getGroupMembers() {
        return mGroupMembers;
    }

    public synchronized String getName() {
        return mName;
    }

    public synchronized int getNotify() {
        return mNotify;
    }

    /**
     * The notify value can be set after construction; the other fields change only through
     * loadContactInfo.
     */
    public void setNotify(int notify) {
        mNotify = notify;
    }

    public synchronized String getGroupUri() {
        return mGroupUri;
    }

    public synchronized int getType() {
        return mType;
    }
}
