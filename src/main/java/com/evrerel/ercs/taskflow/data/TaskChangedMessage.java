/*
 * Wraps a TaskMessage with display data for one change entry: a formatted time string, a show
 * flag, a time gap and the author's contact. The constructor resolves the contact once from the
 * message's user ID, and isExist records whether a real contact was found.
 */
package com.evrerel.ercs.taskflow.data;

import android.content.Context;
import android.text.TextUtils;

import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.ContactsUtil;
import com.evrerel.ercs.taskflow.util.TaskMessageChangeUtil;
import com.evrerel.ercs.taskflow.util.TimerChanger;

public class TaskChangedMessage {

    private ContactInfo mContactInfo;
    private String mStatusTime;
    private boolean isFlagShow;
    private long timeGap = 0;
    private TaskMessage mStatus;
    /**
     * Stays true unless the constructor had to use a placeholder contact.
     */
    private boolean isExist = true;

    /**
     * status must be non-null and carry a user, because its create time and user ID are read
     * straight away; mContext is used only for the contact lookup and the placeholder.
     */
    public TaskChangedMessage(TaskMessage status, long timeGap, boolean isFlagShow,Context mContext) {
        super();
        this.mStatus = status;
        this.timeGap = timeGap;
        this.isFlagShow = isFlagShow;
        this.mStatusTime = TimerChanger.changerTimeStyle(status.getCreateTime());
        String uid = status.getUser().getUserID();
        // An empty uid skips the lookup; both this case and a failed phone lookup fall back to a
        // placeholder contact from TaskMessageChangeUtil and clear isExist.
        if (TextUtils.isEmpty(uid)) {
            mContactInfo = TaskMessageChangeUtil.createUnknownAvatar(mContext, uid);
            isExist = false;
        } else {
            mContactInfo = ContactsUtil.getInstance(mContext).getContactByPhone(uid);
            if (mContactInfo == null) {
                mContactInfo = TaskMessageChangeUtil.createUnknownAvatar(mContext, uid);
                isExist = false;
            }
        }
    }

    public long getTimeGap() {
        return timeGap;
    }

    public void setTimeGap(long timeGap) {
        this.timeGap = timeGap;
    }

    public TaskMessage getmStatus() {
        return mStatus;
    }

    public void setmStatus(TaskMessage mStatus) {
        this.mStatus = mStatus;
    }

    public boolean isFlagShow() {
        return isFlagShow;
    }

    public void setFlagShow(boolean isFlagShow) {
        this.isFlagShow = isFlagShow;
    }

    public String getmStatusTime() {
        return mStatusTime;
    }

    public void setmStatusTime(String mStatusTime) {
        this.mStatusTime = mStatusTime;
    }

    public ContactInfo getmContactInfo() {
        return mContactInfo;
    }

    public void setmContactInfo(ContactInfo mContactInfo) {
        this.mContactInfo = mContactInfo;
    }

    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean isExist) {
        this.isExist = isExist;
    }
}
