/*
 * Carries a company's id, group code, name, logo URL and location as seven nullable strings, so
 * Android can pass it between components as a Parcelable. writeToParcel writes the fields in a
 * fixed order and CREATOR reads them back in that same order. The two lists must change together,
 * or every later field is read into the wrong slot.
 */
package com.evrerel.ercs.desktop;

import android.os.Parcel;
import android.os.Parcelable;

public class CompanyInfo implements Parcelable {

    public String companyId = null;
    public String groupCode = null;
    public String companyName = null;
    public String companyLogoUrl = null;
    public String province = null;
    public String city = null;
    public String cityCode = null;

    /**
     * Builds a fresh instance by reading strings in the exact order writeToParcel wrote them; a
     * null field is written and read back as null.
     */
    public static final Parcelable.Creator<CompanyInfo> CREATOR = new Parcelable.Creator<CompanyInfo>() {
        @Override
        // 将Parcel对象反序列化为CompanyInfo
        public CompanyInfo createFromParcel(Parcel source) {

            CompanyInfo companyInfo = new CompanyInfo();
            companyInfo.companyId = source.readString();
            companyInfo.groupCode = source.readString();
            companyInfo.companyName = source.readString();
            companyInfo.companyLogoUrl = source.readString();
            companyInfo.province = source.readString();
            companyInfo.city = source.readString();
            companyInfo.cityCode = source.readString();
            return companyInfo;
        }

        @Override
        public CompanyInfo[] newArray(int size) {
            return new CompanyInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(companyId);
        dest.writeString(groupCode);
        dest.writeString(companyName);
        dest.writeString(companyLogoUrl);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(cityCode);
    }
}
