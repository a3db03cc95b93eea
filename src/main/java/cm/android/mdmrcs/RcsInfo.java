package cm.android.mdmrcs;

import cm.android.util.Utils;

/**
 * Who the managed device belongs to: company name, user id (the login phone number) and the
 * company's group code, which the MDM server knows as the company id.
 */
public class RcsInfo {

    private String name;
    private String uid;
    private String groupCode;

    public RcsInfo(String name, String uid, String groupCode) {
        this.name = name;
        this.uid = uid;
        this.groupCode = groupCode;
    }

    public String getPhone() {
        return uid;
    }

    public String getUser() {
        return uid;
    }

    public String getCompanyId() {
        return groupCode;
    }

    public boolean isValid() {
        return !Utils.isEmpty(uid) && !Utils.isEmpty(groupCode);
    }

    @Override
    public String toString() {
        return "RcsInfo{name='" + name + "', uid='" + uid + "', groupCode='" + groupCode + "'}";
    }
}
