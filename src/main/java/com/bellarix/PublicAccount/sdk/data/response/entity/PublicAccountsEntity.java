/*
 * Holds a short form of an account: logo, name, pa_uuid, recommendlevel and sip_uri, which
 * PublicAccountsDetailEntity also carries under the same names. It implements Parcelable, writing
 * the four strings and then the int in an order that the Parcel constructor repeats. It also
 * overrides toString to print all five fields.
 */
package com.bellarix.PublicAccount.sdk.data.response.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class PublicAccountsEntity implements Parcelable{
	
	private String logo;/*链接地址*/
	
	private String name;//公共账号名称
	
	private String pa_uuid;
	
	/**
	 * Because this is an int, an unset value is 0 and stays 0 after parceling.
	 */
	private int recommendlevel;
	
	private String sip_uri;

	public String getSip_uri() {
		return sip_uri;
	}

	public void setSip_uri(String sip_uri) {
		this.sip_uri = sip_uri;
	}

	public int getRecommendlevel() {
		return recommendlevel;
	}

	public void setRecommendlevel(int recommendlevel) {
		this.recommendlevel = recommendlevel;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPa_uuid() {
		return pa_uuid;
	}

	public void setPa_uuid(String pa_uuid) {
		this.pa_uuid = pa_uuid;
	}

	public PublicAccountsEntity() {
	}

	@Override
	public String toString() {
		return "PublicAccountsEntity [logo=" + logo + ", name=" + name
				+ ", pa_uuid=" + pa_uuid + ", recommendlevel="
				+ recommendlevel + ", sip_uri=" + sip_uri + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.logo);
		dest.writeString(this.name);
		dest.writeString(this.pa_uuid);
		dest.writeString(this.sip_uri);
		// The int is written last. Moving it or adding a field means changing the read order in
		// the Parcel constructor to match, because a Parcel carries no field names.
		dest.writeInt(this.recommendlevel);
	}

	public static final Creator<PublicAccountsEntity> CREATOR = new Creator<PublicAccountsEntity>() {
		public PublicAccountsEntity createFromParcel(Parcel source) {
			return new PublicAccountsEntity(source);
		}

		public PublicAccountsEntity[] newArray(int size) {
			return new PublicAccountsEntity[size];
		}
	};

	protected PublicAccountsEntity(Parcel in) {
		this.logo = in.readString();
		this.name = in.readString();
		this.pa_uuid = in.readString();
		this.sip_uri = in.readString();
		this.recommendlevel = in.readInt();
	}
}
