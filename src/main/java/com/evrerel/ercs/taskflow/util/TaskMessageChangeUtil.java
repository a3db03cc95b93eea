/*
 * Turns stored task messages and member lists into objects ready for display. changeTaskStatus
 * compares a new message with the previous display wrapper to decide whether a time flag is shown.
 * getTaskMember resolves a JSON array of phone numbers to contacts through ContactsUtil.
 * createUnknownAvatar supplies a placeholder contact for numbers that ContactsUtil cannot resolve,
 * and all such contacts share one cached avatar file on external storage.
 */
package com.evrerel.ercs.taskflow.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.taskflow.data.TaskChangedMessage;
import com.evrerel.ercs.taskflow.data.TaskMessage;
import com.evrerel.ercs.util.BitmapUtil;
import com.evrerel.ercs.util.MyLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TaskMessageChangeUtil {

    public static final String UNKNOWN = "未知";
    /**
     * FIX_PATH and UNKNOWN_PATH are joined under the external storage root with a .png suffix.
     * This gives the single placeholder avatar path that every unknown contact uses.
     */
    public static final String UNKNOWN_PATH = "unknown_avatar";
    public static final String FIX_PATH = "/Asst/cache/";
    private static int STATUS_TEXT = 1;
    private static int STATUS_PIC = 2;
    private static int STATUS_AUDIO = 3;
    private static int STATUS_COMPLETE = 7;

    /**
     * Builds the display wrapper for a message; the time flag is shown when the sender changes
     * or when more than five minutes have accumulated since the last shown flag.
     */
    public static TaskChangedMessage changeTaskStatus(TaskChangedMessage mStatusCmy, TaskMessage mStatus, Context mContext) {
        TaskChangedMessage mMessageChanged = null;
        if (mStatus == null) {
            return null;
        }
        long timeGap = 0;
        boolean isFlagShow = false;
        // mStatusCmy, its message and both users are dereferenced here, so none of them may be
        // null. A different sender always shows the flag and leaves the gap at 0.
        if (!mStatusCmy.getmStatus().getUser().getUserID().equals(mStatus.getUser().getUserID())) {
            isFlagShow = true;
        } else {
            // For the same sender, the gap is the gap carried by the previous wrapper plus the
            // time between the two messages. For example, a carried 180000 ms plus 150000 ms gives
            // 330000 ms, which is above 300000, so the flag shows and the gap resets to 0. A
            // carried 60000 ms plus 120000 ms gives 180000 ms, so the flag stays hidden and 180000
            // is carried forward.
            timeGap = Math.abs(mStatusCmy.getTimeGap()) + Math.abs(mStatus.getCreateTime() - mStatusCmy.getmStatus().getCreateTime());
            if (timeGap > 5 * 60 * 1000) {
                isFlagShow = true;
                timeGap = 0;
            } else {
                isFlagShow = false;
            }
        }
        mMessageChanged = new TaskChangedMessage(mStatus, timeGap, isFlagShow, mContext);
        return mMessageChanged;
    }

    /**
     * 获得成员信息
     */
    public static ArrayList<ContactInfo> getTaskMember(String member, String creator, Context context) {
        ArrayList<ContactInfo> mMemberList = new ArrayList<>();

        // An empty creator returns null rather than an empty list. An empty JSON array or a parse
        // failure also returns null, so callers must check for null.
        if (TextUtils.isEmpty(creator)) {
            mMemberList = null;
            return mMemberList;
        }
        try {
            JSONArray mExecutorArray = new JSONArray(member);
            if (mExecutorArray != null && mExecutorArray.length() != 0) {
                for (int i = 0; i < mExecutorArray.length(); i++) {
                    String memString = mExecutorArray.getString(i);
                    // Blank entries and the creator's own number are skipped, and duplicates are
                    // kept. For example, ["a","b","c"] with creator "b" yields contacts for a and
                    // c, in that order.
                    if (!TextUtils.isEmpty(memString) && !creator.equals(memString)) {
                        ContactInfo mContactInfo = ContactsUtil.getInstance(context).getContactByPhone(memString);
                        if (mContactInfo == null) {
                            mContactInfo = createUnknownAvatar(context, memString);
                        }
                        mMemberList.add(mContactInfo);
                    }
                }
            } else {
                mMemberList = null;
            }
        } catch (JSONException e) {
            MyLogger.getLogger("TaskMessageChangeUtil").e("解析成员信息getTaskMember()", e);
            mMemberList = null;
        }
        return mMemberList;
    }

    /**
     * 对未知人员处理
     *
     * @param memString 未知人员号码
     * @return 返回联系人ContactInfo（unknown）
     */
    public static ContactInfo createUnknownAvatar(Context context, String memString) {
        ContactInfo mContactInfo = new ContactInfo();
        mContactInfo.name = UNKNOWN;
        mContactInfo.tele = memString;
        // The placeholder image is generated only when the file is missing, so later unknown
        // contacts reuse it.
        File f = new File(Environment.getExternalStorageDirectory().getPath() + FIX_PATH + UNKNOWN_PATH + ".png");
        if (f.exists()) {
            mContactInfo.imag = Environment.getExternalStorageDirectory().getPath() + FIX_PATH + UNKNOWN_PATH + ".png";
        } else {
            try {
                BitmapUtil.saveMyBitmap(context, BitmapUtil.getNameBitmap(UNKNOWN), UNKNOWN_PATH);
            } catch (IOException e) {
                MyLogger.getLogger("TaskMessageChangeUtil").e("生成未知头像createUnknownAvatar()", e);
            } finally {
                // The path is set in finally, so it is assigned even when saving the bitmap threw.
                mContactInfo.imag = Environment.getExternalStorageDirectory().getPath() + FIX_PATH + UNKNOWN_PATH + ".png";
            }
        }
        return mContactInfo;
    }
}
